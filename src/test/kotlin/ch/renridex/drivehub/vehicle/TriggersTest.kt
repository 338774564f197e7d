package ch.renridex.drivehub.vehicle

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.ui.triggers.TriggersViewModel
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import ch.renridex.drivehub.vehicle.VehicleRun.ADAPTER
import ch.renridex.drivehub.vehicle.VehicleRun.app
import ch.renridex.drivehub.vehicle.VehicleRun.container
import ch.renridex.drivehub.vehicle.VehicleRun.obd
import ch.renridex.drivehub.vehicle.VehicleRun.runReal
import ch.renridex.drivehub.vehicle.VehicleRun.settings
import ch.renridex.drivehub.vehicle.VehicleRun.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.elm327.Elm327StandIn
import stubs.elm327.ShadowElm327Device

/** Triggers listed, added, deleted in TriggersScreen; TriggerManager fires their actions on state changes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowElm327Device::class])
class TriggersTest {
    /**
     * An empty rule: it does not launch an activity itself, but finds the Compose content of
     * whichever activity the test launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before @After fun reset() {
        Elm327StandIn.unplugAll()
        VehicleRun.resetSettings()
        // Clearing the debug entitlement mode and the cached Pro flag makes each test run as a
        // free user, which the ProRequiredException and quota checks depend on.
        settings { setDebugEntitlementMode(null) }
        runBlocking { container.entitlementCache.clearPro() }
    }

    /**
     * Substring match, so a list label such as "010D > 100  ·  0 action(s)" is found inside a
     * longer text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the semantics tree for up to 10 s until the text appears.
     */
    private fun waitFor(text: String) = waitUntil("\"$text\" shows", 10_000) { shows(text) }

    /** Picks a trigger kind in the "Trigger kind" list (scrolled to it, as a user would). */
    private fun pickKind(label: String) {
        // Only a scrollable node inside a dialog is matched, so lists on the screen behind the
        // dialog are not picked.
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    /**
     * A new view model on each call, created straight from the factory with no screen open.
     */
    private fun triggersViewModel() = AppViewModelFactory(app).create(TriggersViewModel::class.java)

    /** Saves through TriggersViewModel as the screen does; returns its result. */
    private fun TriggersViewModel.save(t: Trigger): Result<Unit> {
        // saveTrigger reports through a callback; the wait polls until the callback has run, so
        // the !! below only runs after result has been set.
        var result: Result<Unit>? = null
        saveTrigger(t) { result = it }
        waitUntil("the save answers", 5_000) { result != null }
        return result!!
    }

    /**
     * Add, edit, delete in TriggersScreen. (Actions are added in the element editor's action
     * picker, a Compose Dialog with a text field, which freezes under Robolectric with a screen size
     * qualifier: robolectric/robolectric#8460. The firing tests below save their actions through
     * TriggersViewModel, as the screen does.)
     */
    @Test
    fun aTriggerIsAddedEditedAndDeletedInTheTriggersScreen() {
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            VehicleRun.openScreen("triggers")
            waitFor("No triggers yet.")
            compose.onNodeWithContentDescription("Add Trigger").performClick()
            // The first save with an empty value must fail validation, which the next wait checks.
            pickKind("OBD value")
            compose.onNodeWithContentDescription("Save Trigger").performClick()
            waitFor("Value must not be empty")
            // PID (Speed) and operator (>) keep their defaults.
            compose.onNode(hasSetTextAction()).performTextInput("100")
            compose.onNodeWithContentDescription("Save Trigger").performClick()
            // The list label shows the PID, operator, value and action count; no actions were
            // added, so the count is 0.
            waitFor("010D > 100  ·  0 action(s)")

            compose.onNodeWithText("010D > 100", substring = true).performClick()
            compose.onNodeWithText("Edit: OBD value").assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("80")
            compose.onNodeWithContentDescription("Save Trigger").performClick()
            waitFor("010D > 80  ·  0 action(s)")
            // single() throws if two triggers are stored, so this also proves the edit replaced
            // the trigger instead of adding a second one.
            assertEquals(80f, (runBlocking { container.triggerRepository.getAllTriggersSync() }.single() as Trigger.OBDValueTrigger).value)

            // The first click hits the list's delete icon; the second hits the confirm button in
            // its dialog.
            compose.onNodeWithContentDescription("Delete").performClick()
            compose.onNodeWithText("Delete").performClick()
            waitFor("No triggers yet.")
            assertEquals(0, runBlocking { container.triggerRepository.countTriggers() })
        }
    }

    /**
     * A trigger saved through TriggersViewModel fires when its state changes: TriggerManager runs
     * its actions once on the false→true edge, not again while the state holds, and again after it
     * has gone false.
     */
    @Test
    fun anObdValueTriggerFiresItsActionsOncePerRisingEdge() {
        val elm = Elm327StandIn(ADAPTER).plugIn()
        elm.engine.targetRpm = 2000f
        elm.engine.targetSpeedKmh = 50f
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Music starts at 5, and each firing of AdjustVolume UP by 1 raises it one step: 6 after
        // the first rising edge, 7 after the second.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        VehicleRun.startWithAdapter {
            waitUntil("the adapter's speed arrives") { obd("010D") == 50f }
            val saved = triggersViewModel().save(
                Trigger.OBDValueTrigger(
                    "fast", "010D", ">", 100f,
                    listOf(Action.AdjustVolume("MUSIC", "UP", 1, false), Action.ShowToast("Fast", false)),
                )
            )
            assertTrue(saved.isSuccess)
            // Gives the manager half a second of real time to evaluate 50 > 100 and do nothing.
            runReal(500)
            assertEquals("below the threshold nothing fires", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

            elm.engine.targetSpeedKmh = 120f
            waitUntil("the trigger fires") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6 }
            assertEquals("Fast", ShadowToast.getTextOfLatestToast())
            // The speed stays above 100 for another 1.5 s; the volume must still be 6.
            runReal(1500)
            assertEquals("no second firing while the speed stays above", 6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

            // The manager has seen the speed drop once a trigger on it has fired.
            assertTrue(triggersViewModel().save(Trigger.OBDValueTrigger("slow", "010D", "<", 100f, listOf(Action.ShowToast("Slow", false)))).isSuccess)
            // At 50 the "fast" trigger turns false and "slow" turns true; the Slow toast shows
            // that the drop was evaluated before the speed rises again.
            elm.engine.targetSpeedKmh = 50f
            waitUntil("the speed drop is seen") { ShadowToast.getTextOfLatestToast() == "Slow" }
            elm.engine.targetSpeedKmh = 120f
            waitUntil("the trigger fires again") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7 }
            // Fast, Slow, Fast: three toasts in all, so "fast" fired once per rising edge and
            // "slow" once.
            assertEquals(3, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun aSystemStartTriggerFiresOnceTheProgramHasStarted() {
        // No activity is launched; saving the trigger is all this test does before waiting for it
        // to fire.
        assertTrue(triggersViewModel().save(Trigger.SystemStartTrigger("start", listOf(Action.ShowToast("Started", false)))).isSuccess)
        waitUntil("the start trigger fires") { ShadowToast.getTextOfLatestToast() == "Started" }
    }

    /** The program reads the running apps from ActivityManager; an "App running" trigger fires once its app runs. */
    @Test
    fun anAppRunningTriggerFiresOnceItsAppRuns() {
        assertTrue(triggersViewModel().save(Trigger.AppStartTrigger("navi", "com.example.navi", listOf(Action.ShowToast("Navi runs", false)))).isSuccess)
        // 3.5 s of real time pass with no matching process, so no toast may have appeared yet.
        runReal(3500)
        assertNull("the app is not running yet", ShadowToast.getTextOfLatestToast())
        // The ActivityManager shadow now lists a process for the trigger's package.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("com.example.navi", 4321, arrayOf("com.example.navi"))))
        waitUntil("the trigger fires") { ShadowToast.getTextOfLatestToast() == "Navi runs" }
    }

    /** Free: the five Pro kinds are refused, and a sixth trigger is over the quota; both lead to the upgrade screen. */
    @Test
    fun proKindsAndTheSixthTriggerAreRefusedForFreeUsers() {
        StartProgram.grantAll(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val vm = triggersViewModel()
            val none = emptyList<Action>()
            val proKinds = listOf(
                Trigger.CanbusKeyTrigger("k", 5, actions = none),
                Trigger.CanbusValueTrigger("v", "speed", ">", 50f, none),
                Trigger.CanbusEventTrigger("e", "android.car.action.CAR_MODE", actions = none),
                Trigger.MqttConnectionTrigger("m", true, none),
                Trigger.TriggerGroup("g", listOf(Trigger.HeadphoneTrigger("h", true, none)), "AND", none),
            )
            // Each Pro kind must be refused with ProRequiredException; the class name tells which
            // kind failed.
            for (t in proKinds) assertTrue(t.javaClass.simpleName, vm.save(t).exceptionOrNull() is ProRequiredException)
            // Five free triggers fill the free quota.
            for (i in 1..5) assertTrue(vm.save(Trigger.HeadphoneTrigger("free$i", true, none)).isSuccess)
            // A sixth trigger of another free kind must fail with QuotaExceededException.
            assertTrue(vm.save(Trigger.ScreenStateTrigger("sixth", false, none)).exceptionOrNull() is QuotaExceededException)
            // Saving with the name of a stored trigger counts as an edit and is allowed at the
            // quota, so the count stays 5.
            assertTrue("a stored trigger can still be edited", vm.save(Trigger.HeadphoneTrigger("free1", false, none)).isSuccess)
            assertEquals(5, runBlocking { container.triggerRepository.countTriggers() })

            VehicleRun.openScreen("triggers")
            waitFor("Free: up to 5 triggers")
            compose.onNodeWithContentDescription("Add Trigger").performClick()
            pickKind("Screen on/off")
            compose.onNodeWithContentDescription("Save Trigger").performClick()
            // In the screen, the same quota refusal leads to the upgrade prompt.
            waitFor("Upgrade Now")
        }
    }

    /** ActionExecutor (what TriggerManager and the launcher run) carries out each kind of action. */
    @Test
    fun actionsOfEachKindTakeEffect() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        val navi = "com.example.navi"
        // Registers a launcher activity for the package, so OpenApp can find something to start
        // for it.
        shadowOf(app.packageManager).apply {
            val main = ComponentName(navi, "$navi.Main")
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The list holds one action of each kind, including a Wait and a nested ConditionalAction.
        container.actionExecutor.execute(
            listOf(
                Action.SetVolume("MUSIC", 11, false),
                Action.SetMute("ALARM", true),
                Action.ShowToast("Hello", true),
                Action.SetTheme("DARK"),
                Action.SetSdvc(strength = 2.0f, maxGain = 4),
                Action.SetDrivingMode("SPORT"),
                Action.SendCanbusCommand(5, 7),
                Action.ResetObdPeaks,
                Action.Wait(300),
                Action.ConditionalAction("rpm", "<", "500", listOf(Action.SetVolume("RING", 2, false)), listOf(Action.SetVolume("RING", 6, false))),
                Action.SendNotification("Trip", "Drive safely", ""),
                Action.OpenApp(navi),
            )
        )
        // Collects every car-service command broadcast as a (__cmd, __ext_cmd) pair, in the order
        // the broadcasts were sent.
        val sent = { shadowOf(app).broadcastIntents.filter { it.action == "android.car.action.CMD_TO_CAR_SERVICE" }.map { it.getIntExtra("__cmd", -1) to it.getIntExtra("__ext_cmd", -1) } }
        waitUntil("the last action ran", 5_000) { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_ALARM))
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        // Theme, SDVC and driving mode are written to the settings in the background.
        waitUntil("the settings written", 5_000) {
            settings { lightMode.first() == "DARK" && sdvcStrength.first() == 2.0f && sdvcMaxGain.first() == 4 } &&
                container.telemetryRepository.selectedDrivingMode.value == DrivingMode.SPORT
        }
        // Exactly two commands, in this order: SetDrivingMode sends 0x10 with the hash code of
        // "SPORT", then SendCanbusCommand(5, 7) sends 5 and 7.
        assertEquals(listOf(0x10 to "SPORT".hashCode(), 5 to 7), sent())
        // ResetObdPeaks raises the counter from 0 to 1.
        assertEquals(1, container.obdRepository.peakResetCounter.value)
        // The then-list sets RING to 2; a false condition would have set it to 6.
        assertEquals("rpm 0 < 500: the then-branch", 2, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals("Trip", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // nextStartedActivity takes the recorded start; its package shows that OpenApp launched
        // the registered app.
        assertEquals(navi, shadowOf(app).nextStartedActivity?.`package`)
    }
}
