/*
 * Runs one round trip. The car is started on a local broker, its settings and triggers are set to
 * known values and exported, and then they are overwritten. A client acting as the phone then
 * publishes the export back on the settings sync topic. The test waits for the triggers to return,
 * checks each value and confirms that the injected "Pro" mode was ignored. A second import without
 * triggersJson must change lightMode yet keep the triggers. The nested use blocks close the car,
 * the phone client and the broker in that order. Cleanup resets the debug mode and forgets the
 * MQTT manager, as the companion also does before the first test.
 */
package ch.renridex.drivehub.comm

import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.Trigger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The settings export (SettingsRepository.getExportData, what SyncManager pushes) and its
 * import (SyncManager receiving car/<id>/sync/settings) restore the values; the debug entitlement
 * mode is neither exported nor taken from an import.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class SettingsExportTest {
    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
    private val settings get() = app.container.settingsRepository
    private val triggers get() = app.container.triggerRepository

    @Test
    fun exportedSettingsAreRestoredByAnImport() {
        val id = "exp${System.nanoTime() % 100000}"
        Mosquitto().use { broker ->
            broker.client().use { phone ->
                startCarOnBroker(app, broker, id).use {
                    val trigger = Trigger.CanbusKeyTrigger(id = "t-$id", keyCode = 3, actions = listOf(Action.RefreshObd))
                    val export = runBlocking {
                        settings.setLightMode("DARK")
                        settings.setSdvcMaxGain(7)
                        settings.setPlexServerUrl("http://127.0.0.1:32400")
                        settings.setDebugEntitlementMode("Free")
                        triggers.replaceAllTriggers(listOf(trigger))
                        settings.getExportData()
                    }
                    // The key is absent even though the mode was set to "Free" just before the
                    // export.
                    assertFalse(export, JSONObject(export).has("debugEntitlementMode"))

                    // Every exported value is overwritten, so finding it again afterwards can only
                    // come from the import.
                    runBlocking {
                        settings.setLightMode("LIGHT")
                        settings.setSdvcMaxGain(2)
                        settings.setPlexServerUrl("http://127.0.0.1:1")
                        triggers.replaceAllTriggers(emptyList())
                    }
                    // A phone sends it back, with a debug override slipped in.
                    val payload = JSONObject(export).put("ts", System.currentTimeMillis()).put("debugEntitlementMode", "Pro")
                    phone.publish("car/$id/sync/settings", payload.toString())

                    // Triggers are the import's last step.
                    waitUntil("settings imported") { runBlocking { triggers.getAllTriggersSync() } == listOf(trigger) }
                    runBlocking {
                        assertEquals("DARK", settings.lightMode.first())
                        assertEquals(7, settings.sdvcMaxGain.first())
                        assertEquals("http://127.0.0.1:32400", settings.plexServerUrl.first())
                        // The local "Free" remains in place, not the "Pro" carried by the payload,
                        // and entitlement stays non-Pro.
                        assertEquals("Free", settings.debugEntitlementMode.first())
                        assertFalse(app.container.entitlementManager.isPro().first())
                    }

                    // An import that carries no triggers leaves the car's own.
                    phone.publish("car/$id/sync/settings", JSONObject(export).put("ts", System.currentTimeMillis())
                        .put("lightMode", "LIGHT").apply { remove("triggersJson") }.toString())
                    // The lightMode change shows that the second import was applied before the
                    // triggers are checked.
                    waitUntil("second import") { runBlocking { settings.lightMode.first() } == "LIGHT" }
                    assertEquals(listOf(trigger), runBlocking { triggers.getAllTriggersSync() })
                }
            }
        }
    }

    @After fun cleanUp() {
        // Clears the debug mode so no entitlement override carries over into later tests in the
        // same JVM.
        runBlocking { settings.setDebugEntitlementMode(null) }
        forgetMqttManager()
    }

    companion object {
        @BeforeClass @JvmStatic fun freshMqtt() = forgetMqttManager()
    }
}
