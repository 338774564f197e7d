/*
 * Checks internal voice control from recognition to the started activity, plus the phrase parser
 * alone. The end-to-end tests let the program create and start a SpeechRecognizer, feed it result
 * bundles through ShadowSpeechRecognizer, and read the intent the program started from the shadow
 * application. deviceApps first stores the voice settings and registers a recognition service, a
 * maps app for navigation intents and a music app for play-from-search intents, so those intents
 * can resolve. The two parser tests call VoiceIntentParser directly with a fixed confidence of 0.9
 * and check the command, match quality and language fields.
 */
package ch.renridex.drivehub.media

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.media.MediaTestSupport.app
import ch.renridex.drivehub.media.MediaTestSupport.io
import ch.renridex.drivehub.media.MediaTestSupport.waitUntil
import ch.renridex.drivehub.voice.MatchQuality
import ch.renridex.drivehub.voice.VoiceCommand
import ch.renridex.drivehub.voice.VoiceIntentParser
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Internal voice control, English and German: recognition -> parser -> media commands. */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {
    /**
     * A getter, so each use reads the repository of the current test's application.
     */
    private val settings get() = app.container.settingsRepository

    /**
     * The settings are written inside io before the apps are registered; clearing the remembered
     * locale makes each test start with no locale from an earlier test.
     */
    @Before fun deviceApps() {
        io {
            settings.setUseInternalVoice(true)
            settings.setVoiceRecognitionMode("AUTO")
            settings.setLastSuccessfulVoiceLocale(null)
        }
        val pm = shadowOf(app.packageManager)
        // A speech recognition service, Google Maps and YouTube Music on the device.
        val speech = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // The service is registered with the RecognitionService interface filter, so a lookup of
        // recognition services finds one.
        pm.addServiceIfNotPresent(speech)
        pm.addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        pm.addActivityIfNotPresent(maps)
        // This filter matches VIEW intents with the google.navigation scheme, the kind of intent
        // the navigation test expects.
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation")
        })
        val music = ComponentName("com.google.android.apps.youtube.music", "com.google.android.apps.youtube.music.activities.MusicActivity")
        pm.addActivityIfNotPresent(music)
        // With the default category, this activity can resolve a play-from-search intent aimed at
        // the music package.
        pm.addIntentFilterForActivity(music, IntentFilter(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @After fun resetSettings() = MediaTestSupport.resetSettings()

    @Test
    fun spokenNavigateHomeReachesMapsThroughRecognitionParserAndExecutor() {
        io { settings.setHomeAddress("Bundesplatz 3, 3005 Bern") }

        // Starts through the action executor, so the StartVoiceControl action is covered as well
        // as the voice manager.
        app.container.actionExecutor.execute(listOf(Action.StartVoiceControl))

        val recognizer = listening()
        assertEquals("de-CH", shadowOf(recognizer).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Two candidates with parallel confidences; the higher one, "navigate home", is the one
        // that leads to the maps intent.
        shadowOf(recognizer).triggerOnResults(results("navigate home" to 0.92f, "navigate hope" to 0.4f))

        waitUntil("an activity started") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.google.android.apps.maps", intent.`package`)
        // The address is percent-encoded, with spaces as %20 and the comma as %2C.
        assertEquals("google.navigation:q=Bundesplatz%203%2C%203005%20Bern", intent.dataString)
        // The locale is saved only after a successful command, so it is polled.
        waitUntil("the locale remembered") { io { settings.getLastSuccessfulVoiceLocale().first() } == "de-CH" }
    }

    @Test
    fun unclearFirstAttemptIsRetriedInTheOtherLanguageAndPlayBecomesAMusicSearch() {
        // Starts directly through the voice command manager, with no action executor.
        app.container.voiceCommandManager.startVoiceControl()

        // First attempt (de-CH): only a bare title, which is no command.
        val first = listening()
        // A bare title gives no command, which leads to a second attempt with a new recognizer.
        shadowOf(first).triggerOnResults(results("bohemian rhapsody" to 0.8f))
        // Second attempt in English.
        waitUntil("a second recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== first }
        val second = listening()
        assertEquals("en-US", shadowOf(second).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(second).triggerOnResults(results("play Bohemian Rhapsody" to 0.9f))

        waitUntil("an activity started") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, intent.action)
        assertEquals("com.google.android.apps.youtube.music", intent.`package`)
        // The query has the "play" prefix removed and is lowercased.
        assertEquals("bohemian rhapsody", intent.getStringExtra(SearchManager.QUERY))
        waitUntil("English remembered for next time") { io { settings.getLastSuccessfulVoiceLocale().first() } == "en-US" }
    }

    @Test
    fun germanPhrasesAreUnderstood() {
        val parser = VoiceIntentParser()
        // Fixes the confidence at 0.9 and the recognizer language at de-CH for every phrase below.
        fun parse(text: String) = parser.parse(text, 0.9f, "de-CH")

        assertEquals(VoiceCommand.Navigate("home"), parse("Navigiere nach Hause").command)
        assertEquals(VoiceCommand.Navigate("work"), parse("Fahre zur Arbeit").command)
        // The destination is lowercased, with the umlaut kept.
        assertEquals(VoiceCommand.Navigate("zürich hb"), parse("Navigiere nach Zürich HB").command)
        assertEquals(VoiceCommand.PlayPlaylist("workout mix"), parse("Spiel meine Playlist Workout Mix").command)
        assertEquals(VoiceCommand.PlaySearch("queen"), parse("Spiele von Queen").command)
        assertEquals(VoiceCommand.Next, parse("Nächstes Lied").command)
        assertEquals(VoiceCommand.Pause, parse("Stopp").command)
        // Only the match quality is checked here, not the command.
        assertEquals(MatchQuality.EXACT_COMMAND, parse("Bring mich heim").quality)
    }

    @Test
    fun englishPhrasesAreUnderstoodWhateverTheRecognizerLanguage() {
        val parser = VoiceIntentParser()

        val search = parser.parse("Search for Queen", 0.9f, "en-US")
        assertEquals(VoiceCommand.PlaySearch("queen"), search.command)
        // The "search for" prefix gives PLAY_SEARCH_WITH_PREFIX rather than an ambiguous search.
        assertEquals(MatchQuality.PLAY_SEARCH_WITH_PREFIX, search.quality)
        assertEquals(VoiceCommand.PlayPlaylist("road trip"), parser.parse("play my playlist road trip", 0.9f, "en-US").command)
        assertEquals(VoiceCommand.Call("mom"), parser.parse("call mom", 0.9f, "en-US").command)
        val work = parser.parse("drive to work", 0.9f, "en-US")
        assertEquals(VoiceCommand.Navigate("work") to MatchQuality.EXACT_COMMAND, work.command to work.quality)

        // "calling" is not "call": no command, so it falls back to an uncertain search.
        val calling = parser.parse("calling all cars", 0.9f, "en-US")
        // The whole phrase, lowercased, becomes the search with AMBIGUOUS_SEARCH quality.
        assertEquals(VoiceCommand.PlaySearch("calling all cars") to MatchQuality.AMBIGUOUS_SEARCH, calling.command to calling.quality)

        // English said to a German recognizer: the German pack is tried first, then English.
        val home = parser.parse("take me home", 0.9f, "de-CH")
        assertEquals(VoiceCommand.Navigate("home"), home.command)
        // The command language and the recognizer's language are reported separately: "en" matched
        // while the tag stays de-CH.
        assertEquals("en", home.matchedCommandLanguage)
        assertEquals("de-CH", home.recognizedLanguageTag)
    }

    /** Waits until the program listens, and returns the platform recognizer (Robolectric's stand-in). */
    private fun listening(): SpeechRecognizer {
        // A non-null lastRecognizerIntent shows that listening has started, not only that a
        // recognizer was created.
        waitUntil("the recognizer listening") {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null
        }
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    }

    /**
     * The two arrays are parallel: the text at index i has the confidence at index i, as a
     * recognizer reports them.
     */
    private fun results(vararg candidates: Pair<String, Float>) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(candidates.map { it.first }))
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, candidates.map { it.second }.toFloatArray())
    }
}
