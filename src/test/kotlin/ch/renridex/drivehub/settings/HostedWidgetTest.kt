/*
 * A Robolectric test that follows a system widget from its picker to the launcher. A fake clock
 * provider is installed through Robolectric's AppWidgetManager shadow. The test walks the element
 * editor to "Select System Widget" and then acts as the system picker itself: it takes the started
 * ACTION_APPWIDGET_PICK intent, binds the id the app allocated and returns RESULT_OK. It then
 * checks two things: the active layout's export holds exactly one APP_WIDGET element with that id
 * and provider, and the activity's view tree hosts exactly that one widget.
 */
package ch.renridex.drivehub.settings

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LayoutExport
import ch.renridex.drivehub.server.tap
import ch.renridex.drivehub.server.tapIcon
import ch.renridex.drivehub.server.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A system widget picked in the element editor is hosted on the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class HostedWidgetTest {
    /**
     * Only a compose rule here, with no Play account rule; permissions are granted inside the
     * test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()

    @Test
    fun pickedWidgetIsBoundStoredAndHostedOnTheLauncher() {
        StartProgram.grantAll(app)
        // Another app on the device offers a clock widget.
        val clock = AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clock", "com.example.clock.ClockWidget")
            initialLayout = android.R.layout.simple_list_item_1
        }
        // The shadow wraps the same AppWidgetManager the app gets, so providers added and ids
        // bound here are what the app sees.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.addInstalledProvider(clock)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Edit layout")
            compose.tapIcon("Add element")
            compose.waitForText("Type")
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Widget"))
            // onFirst because more than one node carries the text "Widget".
            compose.onAllNodes(hasText("Widget")).onFirst().performClick() // the card takes the tap
            compose.tap("Select System Widget")

            // The system picker: the user picks the clock, which binds it to the id the app allocated.
            var widgetId = -1
            // Waiting for idle lets the tap reach startActivityForResult before the shadow is
            // asked for the started intent.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.action)
                widgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                // The id is bound before the result is delivered, as the system picker does, so
                // the app finds a bound provider when it reads the id.
                widgets.bindAppWidgetId(widgetId, clock.provider)
                // receiveResult routes the reply to the activity's result handling for the same
                // intent it started.
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            }
            compose.waitForText("Bound Widget ID: $widgetId")
            compose.waitForText("Package: com.example.clock")
            compose.tap("Save")

            compose.waitForText("Publish")
            // Decodes the active layout's export JSON with the app's own LauncherJson settings;
            // single() fails on zero or several APP_WIDGET elements.
            val stored = runBlocking {
                val layout = app.container.launcherRepository.observeActiveLayout().first()!!
                LauncherJson.json.decodeFromString(LayoutExport.serializer(), app.container.launcherRepository.getExportData(layout.id))
                    .elements.single { it.type == ElementType.APP_WIDGET }.config as ElementConfig.AppWidget
            }
            assertEquals(ElementConfig.AppWidget(widgetId, "com.example.clock", "com.example.clock.ClockWidget"), stored)
            // Polls for up to 5 seconds. The list must equal exactly [widgetId], so a missing
            // view, a wrong id or a duplicate host view all keep it failing.
            compose.waitUntil(5_000) {
                var hosted = emptyList<Int>()
                scenario.onActivity { hosted = hostViews(it.window.decorView).map { v -> v.appWidgetId } }
                hosted == listOf(widgetId)
            }
        }
    }

    /**
     * Depth-first walk; an AppWidgetHostView is returned without looking at its children.
     */
    private fun hostViews(view: View): List<AppWidgetHostView> = when (view) {
        is AppWidgetHostView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { hostViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
