package ch.renridex.drivehub.data

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A database written by an old version of the program opens through the program's own
 * builder (AppContainer.databaseBuilder, with its registered migrations) as schema 20, rows kept.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()

    @Test
    fun version2DatabaseMigratesThroughEveryStepTo20KeepingItsLayouts() {
        val container = app.container
        // Tables and indexes no migration touches stand in version 2 as they do in 20: take them
        // from the live database. Every other table and column comes from a migration step.
        val unchanged = container.database.openHelper.readableDatabase.query(
            "SELECT sql FROM sqlite_master WHERE name IN (?, ?, ?, ?, ?)",
            arrayOf("elements", "index_elements_layoutId", "index_elements_layoutId_zIndex", "fanart_cache", "index_layouts_isActive"),
        ).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(5, unchanged.size)
        // The started program's background work (startup data, trigger collectors) stops before its
        // database closes, so none of it queries the closed one.
        val work = container.applicationScope.coroutineContext.job
        work.children.forEach { it.cancel() }
        while (work.children.any()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        container.database.close()
        val file = app.getDatabasePath("drivehub.db")
        SQLiteDatabase.deleteDatabase(file)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `layouts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isActive` INTEGER NOT NULL)")
            unchanged.sortedBy { it.startsWith("CREATE INDEX") }.forEach(db::execSQL)
            db.execSQL("INSERT INTO layouts (id, name, isActive) VALUES (1, 'default', 0), (2, 'mine', 1)")
            db.execSQL(
                "INSERT INTO elements (id, layoutId, type, x, y, width, height, zIndex, visible, configJson, pagesJson, activePageIndex, pageSwitchBehavior) " +
                    "VALUES ('clock', 1, 'CLOCK', 0, 0, 200, 100, 0, 1, '{}', '[]', 0, 'MANUAL'), ('speed', 2, 'GAUGE', 10, 10, 300, 300, 1, 1, '{}', '[]', 0, 'MANUAL')",
            )
            db.execSQL("INSERT INTO fanart_cache VALUES ('Artist', 'http://127.0.0.1/a.jpg', 5)")
            db.version = 2
        }

        // Opening runs 2→3 … 19→20, then Room checks every table against schema 20; a missing step
        // or a wrong column throws here. No destructive fallback is set, and the rows must stay.
        val db = container.databaseBuilder.build()
        try {
            runBlocking {
                val dao = db.launcherDao()
                val layouts = dao.getAllLayouts().associateBy { it.name }
                assertEquals(setOf("default", "mine"), layouts.keys)
                assertEquals("bundled", layouts.getValue("default").layoutSource)
                assertEquals("user", layouts.getValue("mine").layoutSource)
                assertEquals(1, dao.countLayoutsBySource("user"))
                with(layouts.getValue("mine")) {
                    assertEquals(listOf(1280, 720, 160, 0), listOf(designWidth, designHeight, targetDpi, revision))
                    assertEquals(null, syncId)
                    assertEquals(true, isActive)
                }
                assertEquals(listOf("speed"), dao.getElements(2).map { it.id })
                assertEquals("http://127.0.0.1/a.jpg", db.fanartDao().getFanart("Artist")?.fanartUrl)
                // The foreign key still cascades after the chain.
                dao.deleteLayout(1)
                assertEquals(listOf("speed"), dao.getAllElements().map { it.id })
            }
            assertEquals(20, db.openHelper.readableDatabase.version)
        } finally {
            db.close()
        }
    }
}
