package ch.renridex.drivehub.manage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.MainActivity
import ch.renridex.drivehub.StartProgram
import ch.renridex.drivehub.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * A test rule that starts the program with every permission granted and drives its management screens as a
 * user would; the activity is closed at the end of each test.
 */
class ManageScreens : TestRule {
    val compose = createEmptyComposeRule()
    val app: DriveHubApplication by lazy { ApplicationProvider.getApplicationContext() }
    val container: AppContainer get() = app.container
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { if (::scenario.isInitialized) scenario.close() }
    }, description)

    fun start(): ManageScreens {
        StartProgram.grantAll(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Edit layout")
        // The startup data is seeded in the background, the default videos last.
        waitUntil { runBlocking { container.videoRepository.getAllVideos() }.size == 3 }
        return this
    }

    /** From the launcher (which receives it), opens a route through the app's own OPEN_SCREEN broadcast, then waits for [shows]. */
    fun open(route: String, shows: String) {
        waitFor("Edit layout")
        app.sendBroadcast(Intent("ch.renridex.drivehub.OPEN_SCREEN").setPackage(app.packageName).putExtra("route", route))
        waitFor(shows)
    }

    /** Waits until the screen shows [text]; if it never does, the failure prints what the screen shows. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = try {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows:\n" + compose.onAllNodes(isRoot()).printToString(), e)
    }

    /** Waits while the main looper runs (view-model work, picker results) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Lets the program run (main looper and background threads) for [ms] milliseconds. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        compose.waitForIdle()
    }

    /** Scrolls the screen's list until it shows [text]. */
    fun scrollTo(text: String) {
        waitUntil { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    fun tap(text: String) = tap(hasText(text))
    fun tapIcon(description: String) = tap(hasContentDescription(description))
    /** Taps the icon [description] in the list row that shows [row]. */
    fun tapIconIn(row: String, description: String) = tap(hasContentDescription(description) and hasAnyAncestor(hasText(row)))

    /** Taps the one node [matcher] finds, once the screen shows it. */
    fun tap(matcher: SemanticsMatcher) {
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
        compose.onNode(matcher).performClick()
    }

    /** Replaces the text of the field labelled [label], once the screen shows it. */
    fun type(label: String, text: String) {
        val matcher = hasSetTextAction() and hasText(label)
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
        val field = compose.onNode(matcher)
        field.performTextClearance()
        field.performTextInput(text)
    }

    /** Answers the document picker the screen just opened (SAF) with [uri], as the system picker would. */
    fun answerPicker(expectedAction: String, uri: Uri) {
        waitUntil { var started: Intent? = null; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }; started != null }
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult.intent
            check(request.action == expectedAction) { "picker ${request.action}, expected $expectedAction" }
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
