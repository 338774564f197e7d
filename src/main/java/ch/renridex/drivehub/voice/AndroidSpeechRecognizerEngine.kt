/*
 * Wraps the platform SpeechRecognizer as a one-shot, suspending transcription call. transcribe
 * runs on the main thread and first ends any earlier session through stop. It then takes transient
 * audio focus, builds a recognizer and a free-form recognition intent, and waits up to 15 seconds
 * on a CompletableDeferred that the listener completes with candidates or an error. The
 * recognizer, focus request and pending deferred are shared fields, and cleanup releases all
 * three, so stop can also end a waiting call from outside.
 */
package ch.renridex.drivehub.voice

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import ch.renridex.drivehub.system.LogManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidSpeechRecognizerEngine(
    private val context: Context,
    private val logManager: LogManager? = null
) : SpeechTranscriptionEngine {
    override val name = "AndroidSpeechRecognizer"
    private var recognizer: SpeechRecognizer? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Deferred of the session in progress. stop completes it with Cancelled so a suspended
     * transcribe returns, and the finally block compares against it to tell whether this session
     * still owns the shared state.
     */
    private var currentDeferred: CompletableDeferred<SpeechTranscriptionResult>? = null

    override suspend fun transcribe(locale: String): SpeechTranscriptionResult = withContext(Dispatchers.Main) {
        // Ends any session still running, so at most one recognizer and one focus request exist at
        // a time.
        stop()
        val deferred = CompletableDeferred<SpeechTranscriptionResult>()
        currentDeferred = deferred
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            // Negative codes belong to this engine: -1 unavailable, -2 unexpected exception, -3
            // timeout, -4 creation failure. onError passes platform codes through unchanged.
            return@withContext SpeechTranscriptionResult.Error(-1, "Speech recognition not available on this device", name)
        }

        // Focus is taken before the recognizer is created, so the creation failure path below must
        // call cleanup to give it back.
        requestAudioFocus()

        logManager?.voice("Creating SpeechRecognizer instance...")
        val speechRecognizer = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (e: Exception) {
            logManager?.voice("Failed to create SpeechRecognizer: ${e.message}", "ERROR")
            cleanup()
            return@withContext SpeechTranscriptionResult.Error(-4, "Creation failed", name)
        }
        
        // Stored so stop and cleanup can cancel and destroy it from outside this coroutine.
        this@AndroidSpeechRecognizerEngine.recognizer = speechRecognizer

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            // Asks for up to five alternative transcriptions. Partial results are off, so only
            // onResults or onError ends the session before the timeout.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        }

        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { 
                logManager?.voice("Speech recognizer ready for locale: $locale (Listening starts now)") 
            }
            override fun onBeginningOfSpeech() { logManager?.voice("User started speaking") }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { logManager?.voice("User stopped speaking") }
            override fun onError(error: Int) { 
                val message = when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
                    SpeechRecognizer.ERROR_CLIENT -> "Client side error"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
                    SpeechRecognizer.ERROR_NETWORK -> "Network error"
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
                    SpeechRecognizer.ERROR_NO_MATCH -> "No match found"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Recognition service busy"
                    SpeechRecognizer.ERROR_SERVER -> "Server error"
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
                    else -> "Unknown error: $error"
                }
                logManager?.voice("Speech recognition error: $message ($error)", "ERROR")
                // The deferred is completed before cleanup clears currentDeferred, so the finally
                // block sees a mismatch and does not clean up a second time.
                deferred.complete(SpeechTranscriptionResult.Error(error, message, name))
                cleanup()
            }
            override fun onResults(results: Bundle?) {
                val data = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
                val confidences = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                logManager?.voice("Speech results received: ${data.size} candidates")
                data.forEachIndexed { index, text ->
                    logManager?.voice("Candidate $index: $text (confidence: ${confidences?.getOrNull(index)})")
                }
                // Pairs each text with the confidence at the same index and falls back to 0f when
                // the array is absent or shorter. For example, three texts with scores [0.9, 0.4]
                // give the third candidate 0f.
                val candidates = data.mapIndexed { index, text ->
                    TranscriptionCandidate(text, confidences?.getOrNull(index) ?: 0f)
                }
                deferred.complete(SpeechTranscriptionResult.Success(candidates, locale, name))
                cleanup()
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        speechRecognizer.startListening(intent)
        try {
            // The TimeoutCancellationException is caught before the generic branch, so a timeout
            // maps to -3 rather than -2.
            withTimeout(15000) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            logManager?.voice("Speech recognition timed out after 15s", "ERROR")
            SpeechTranscriptionResult.Error(-3, "Timeout", name)
        } catch (e: Exception) {
            logManager?.voice("Speech recognition exception: ${e.message}", "ERROR")
            SpeechTranscriptionResult.Error(-2, e.message ?: "Unknown exception", name)
        } finally {
            // Runs on every exit, so focus is released and the recognizer destroyed even after a
            // timeout, unless this session already ended and a newer one now owns the state.
            if (currentDeferred === deferred) cleanup()
        }
    }

    /**
     * Can run several times per session. After the first call the recognizer is null, so later
     * calls only repeat the release of the last focus request.
     */
    private fun cleanup() {
        abandonAudioFocus()
        recognizer?.destroy()
        recognizer = null
        currentDeferred = null
    }

    private fun requestAudioFocus() {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        
        // The request is kept in a field because abandoning focus needs the same object.
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .build()
        audioManager.requestAudioFocus(focusRequest!!)
    }

    private fun abandonAudioFocus() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    }

    override fun stop() {
        recognizer?.stopListening()
        recognizer?.cancel()
        // If a result was already delivered, complete has no effect and that result stands.
        currentDeferred?.complete(SpeechTranscriptionResult.Cancelled)
        cleanup()
    }

    /**
     * Same as stop, since no state outlives one session.
     */
    override fun destroy() {
        stop()
    }
}
