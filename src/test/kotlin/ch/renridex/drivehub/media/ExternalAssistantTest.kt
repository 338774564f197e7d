package ch.renridex.drivehub.media

import android.content.Intent
import android.os.Looper
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.io
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** An external voice assistant is launched only once the launcher's window has focus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ExternalAssistantTest {
    @After fun resetSettings() = MediaTestSupport.resetSettings()

    @Test
    fun assistantStartsWhenTheWindowGetsFocusOrAfterTwoSecondsWithout() {
        StartProgram.grantAll(app)
        io {
            app.container.settingsRepository.setUseInternalVoice(false)
            app.container.settingsRepository.setExternalVoiceMode("ASSIST")
        }
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartProgram.runFor(Duration.ofMillis(500))
        assertFalse(launcher.get().hasWindowFocus())
        val requests = AtomicInteger()
        val observer = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            app.container.voiceCommandManager.externalVoiceRequests.collect { requests.incrementAndGet() }
        }

        // The voice button's action while the window has no focus: the assistant waits.
        app.container.actionExecutor.execute(listOf(Action.StartVoiceControl))
        idleUntil { requests.get() == 1 }
        StartProgram.runFor(Duration.ofMillis(1000))
        assertEquals(0, assistantsStarted())
        launcher.windowFocusChanged(true)
        StartProgram.runFor(Duration.ofMillis(300))
        assertEquals(1, assistantsStarted())

        // Focus lost again (e.g. a dialog): a new request is launched by the fallback after 2 s.
        // (First the first request's fallback timer runs out: MainActivity matches a pending
        // request by its mode only, so that timer would launch a newer request of the same mode.)
        StartProgram.runFor(Duration.ofMillis(2000))
        assertEquals(0, assistantsStarted())
        launcher.windowFocusChanged(false)
        app.container.actionExecutor.execute(listOf(Action.StartVoiceControl))
        idleUntil { requests.get() == 2 }
        StartProgram.runFor(Duration.ofMillis(1500))
        assertEquals(0, assistantsStarted())
        StartProgram.runFor(Duration.ofMillis(1000))
        assertEquals(1, assistantsStarted())
        observer.cancel()
    }

    /** Runs what is due on the main thread, without moving its clock, until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Assistant intents started since the last call. */
    private fun assistantsStarted(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return n
            if (intent.action == Intent.ACTION_ASSIST) n++
        }
    }
}
