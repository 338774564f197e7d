package ch.renridex.drivehub

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * Starts the program as its host does here (DriveHubApplication + MainActivity under Robolectric),
 * runs the main looper for a while and writes a PNG of the window. Not part of the test suite; run
 * it with the README's start command:
 *   mvn -B test -Dtest=StartProgram -Droute=launcher -Dgrant=all -Dseconds=5 -Dpng=target/start.png
 * route: a route of ui/navigation/Routes, opened through the app's own OPEN_SCREEN broadcast;
 * grant: "all" grants every permission the manifest asks for and the overlay, "none" grants none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartProgram {
    @Test
    fun start() {
        val route = System.getProperty("route", "launcher")
        val png = File(System.getProperty("png", "target/start.png"))
        val seconds = System.getProperty("seconds", "5").toLong()
        val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
        if (System.getProperty("grant", "all") == "all") grantAll(app)

        // Frames run when the looper's clock reaches them, so an endless animation (a spinner)
        // does not keep the clock from moving on.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runFor(Duration.ofMillis(500))
        if (route != "launcher") {
            app.sendBroadcast(Intent("ch.renridex.drivehub.OPEN_SCREEN").setPackage(app.packageName).putExtra("route", route))
        }
        runFor(Duration.ofSeconds(seconds))
        png.absoluteFile.parentFile.mkdirs()
        writePng(activity.window.decorView, png)
        println("START: route=$route, window written to ${png.absolutePath}")
    }

    companion object {
        /** Grants every permission the manifest asks for, and the overlay permission. */
        fun grantAll(app: DriveHubApplication) {
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
            ShadowSettings.setCanDrawOverlays(true)
        }

        /** Runs the main looper in 100 ms steps, so the program's timers fire as they would. */
        fun runFor(duration: Duration) {
            var left = duration.toMillis()
            while (left > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                left -= 100
            }
        }

        fun writePng(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
