/*
 * Runs voice commands in one of two ways: an in-app recognition flow, or a start request passed on
 * to an external assistant through a shared flow. The in-app flow checks for installed recognition
 * services and picks a primary locale from settings. It then transcribes speech, parses every
 * candidate and executes the command if the match quality is good enough. In AUTO mode it retries
 * once in the other language and falls back to the better of the two results. Status and
 * transcription state flows report progress to the UI and are reset to null after short delays,
 * and one flag blocks overlapping runs.
 */
package ch.renridex.drivehub.voice

import android.content.Context
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.system.LogManager
import ch.renridex.drivehub.system.VoiceStartMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class VoiceCommandManager(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val logManager: LogManager? = null,
    private val transcriptionEngine: SpeechTranscriptionEngine,
    private val parser: VoiceIntentParser = VoiceIntentParser(),
    private val executor: MediaCommandExecutor,
    private val applicationScope: CoroutineScope,
    private val recognitionServiceProbe: RecognitionServiceProbe = DefaultRecognitionServiceProbe(context)
) {
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    private val _transcription = MutableStateFlow<String?>(null)
    val transcription: StateFlow<String?> = _transcription.asStateFlow()

    private val _externalStatus = MutableStateFlow<String?>(null)
    val externalStatus: StateFlow<String?> = _externalStatus.asStateFlow()

    /**
     * With no replay and one extra buffer slot, a request reaches only collectors present when it
     * is emitted; if one has not yet taken the previous request, tryEmit returns false and the new
     * request is dropped without notice.
     */
    private val _externalVoiceRequests = MutableSharedFlow<VoiceStartMode>(extraBufferCapacity = 1)
    val externalVoiceRequests: SharedFlow<VoiceStartMode> = _externalVoiceRequests.asSharedFlow()

    fun requestExternalVoice(mode: VoiceStartMode) {
        _externalVoiceRequests.tryEmit(mode)
    }

    /**
     * Starts an assistant for [modeStr], a VoiceStartMode name (an unknown name counts as none).
     * With internal voice on, AUTO_TRY_ALL or none starts internal recognition; any other mode
     * always goes external; otherwise the stored external mode is used.
     */
    suspend fun launchAssistant(modeStr: String) {
        val mode = try {
            VoiceStartMode.valueOf(modeStr)
        } catch (_: Exception) {
            null
        }
        if (settingsRepository.useInternalVoice.first() && (mode == null || mode == VoiceStartMode.AUTO_TRY_ALL)) {
            startVoiceControl()
        } else if (mode != null && mode != VoiceStartMode.AUTO_TRY_ALL) {
            requestExternalVoice(mode)
        } else {
            // This branch is reached when internal voice is off and the mode is missing, unknown
            // or AUTO_TRY_ALL; a stored name that does not parse also becomes AUTO_TRY_ALL.
            val finalMode = try {
                VoiceStartMode.valueOf(settingsRepository.externalVoiceMode.first())
            } catch (_: Exception) {
                VoiceStartMode.AUTO_TRY_ALL
            }
            requestExternalVoice(finalMode)
        }
    }

    fun setExternalStatus(status: String?) {
        _externalStatus.value = status
    }

    fun startVoiceControl() {
        // The flag is set before launching, so a second call made before the coroutine starts is
        // also rejected; finally clears it whether the flow returns or throws.
        if (isRecognitionInProgress) {
            logManager?.voice("Voice control already in progress, ignoring request")
            return
        }
        _status.value = "Starting..."

        isRecognitionInProgress = true
        applicationScope.launch {
            try {
                runVoiceControlFlow()
            } catch (e: Exception) {
                logManager?.voice("Error in voice control flow: ${e.message}", "ERROR")
                // The exception's class name stays visible for two seconds, then the status is
                // cleared.
                _status.value = "Error: ${e::class.java.simpleName}"
                delay(2000)
                _status.value = null
            } finally {
                isRecognitionInProgress = false
            }
        }
    }

    fun stopVoiceControl() {
        // This leaves isRecognitionInProgress alone; a running flow clears it only when the flow
        // itself finishes.
        transcriptionEngine.stop()
        _status.value = null
        _transcription.value = null
    }

    private suspend fun runVoiceControlFlow() {
        // Diagnostic: Check available recognition services
        val services = recognitionServiceProbe.queryInstalledRecognitionServices()
        logManager?.voice("Available Recognition Services: ${services.joinToString()}")

        if (services.isEmpty()) {
            logManager?.voice("CRITICAL: No Speech Recognition Service found on this device!", "ERROR")
            _status.value = "No Speech Engine found"
            delay(3000)
            _status.value = null
            return
        }

        // If these flows are empty, mode falls back to AUTO and the locale to de-CH.
        val recognitionMode = settingsRepository.getVoiceRecognitionMode().firstOrNull() ?: "AUTO"
        val lastSuccessSet = settingsRepository.getLastSuccessfulVoiceLocale().firstOrNull() ?: "de-CH"

        val primaryLocale = when (recognitionMode) {
            "FIXED_DE" -> "de-DE"
            "FIXED_EN" -> "en-US"
            else -> lastSuccessSet
        }

        // Example: AUTO with stored en-US gives primary en-US and secondary de-CH; FIXED_DE gives
        // de-DE and en-US.
        val secondaryLocale = if (primaryLocale.startsWith("de", ignoreCase = true)) "en-US" else "de-CH"

        logManager?.voice("Starting voice control flow. Mode: $recognitionMode, Primary locale: $primaryLocale")
        _status.value = "Listening ($primaryLocale)..."
        _transcription.value = null

        // --- Attempt 1 ---
        val result1 = transcriptionEngine.transcribe(primaryLocale)
        // A cancelled first attempt ends quietly with no retry and no execution.
        if (result1 is SpeechTranscriptionResult.Cancelled) {
            _status.value = null
            return
        }
        val parser1 = processTranscriptionResult(result1, 1)

        // --- Evaluate result 1 ---
        if (isSatisfactory(parser1)) {
            _status.value = "Executing..."
            _transcription.value = parser1.originalText
            logManager?.voice("First attempt satisfactory: ${parser1.command} (Quality: ${parser1.quality})")
            executeResult(parser1)
            saveSuccess(parser1)
            delay(1500)
            _status.value = null
            return
        }

        // --- Attempt 2 ---
        if (recognitionMode != "AUTO") {
            _status.value = "Not understood"
            delay(2000)
            _status.value = null
            return
        }

        // Ask user for a second attempt
        _status.value = "Try again ($secondaryLocale)..."
        _transcription.value = parser1.originalText ?: "???"
        logManager?.voice("First attempt not satisfactory, prompting user for retry with $secondaryLocale")
        
        // The pause keeps the retry prompt visible for a second before the second transcription
        // starts.
        delay(1000)

        val result2 = transcriptionEngine.transcribe(secondaryLocale)
        if (result2 is SpeechTranscriptionResult.Cancelled) {
            _status.value = null
            _transcription.value = null
            return
        }
        val parser2 = processTranscriptionResult(result2, 2)

        // --- Evaluate result 2 and Fallback ---
        if (isSatisfactory(parser2)) {
            _status.value = "Executing..."
            _transcription.value = parser2.originalText
            logManager?.voice("Second attempt satisfactory: ${parser2.command}")
            executeResult(parser2)
            saveSuccess(parser2)
        } else {
            // A best-effort result runs even though it is not satisfactory, as long as its quality
            // is not UNKNOWN. saveSuccess is not called on this path, so the locale is not
            // remembered.
            val bestResult = selectBestResult(parser1, parser2)
            if (bestResult.quality != MatchQuality.UNKNOWN) {
                _status.value = "Executing (Best Effort)..."
                _transcription.value = bestResult.originalText
                logManager?.voice("Executing best effort result after two attempts: ${bestResult.command}")
                executeResult(bestResult)
            } else {
                _status.value = "Not understood"
                _transcription.value = parser2.originalText
                logManager?.voice("Both attempts failed to produce a usable command", "WARN")
            }
        }

        delay(2000)
        _status.value = null
        _transcription.value = null
    }

    /**
     * For Success, each candidate is parsed and the best is kept by isBetter; an empty candidate
     * list parses null with zero confidence. Error and Cancelled become UNKNOWN results that carry
     * a suppression reason.
     */
    private fun processTranscriptionResult(result: SpeechTranscriptionResult, attempt: Int): ParserResult {
        return when (result) {
            is SpeechTranscriptionResult.Success -> {
                var bestParserResult: ParserResult? = null
                for (candidate in result.candidates) {
                    val pResult = parser.parse(candidate.text, candidate.confidence, result.locale, attempt)
                    if (bestParserResult == null || isBetter(pResult, bestParserResult)) {
                        bestParserResult = pResult
                    }
                }
                bestParserResult ?: parser.parse(null, 0f, result.locale, attempt)
            }
            is SpeechTranscriptionResult.Error -> ParserResult(
                VoiceCommand.Unknown, MatchQuality.UNKNOWN, "Error: ${result.message}", result.engine,
                confidence = 0f, recognitionAttempt = attempt, executionSuppressedReason = "Engine error: ${result.errorCode}"
            )
            SpeechTranscriptionResult.Cancelled -> ParserResult(
                VoiceCommand.Unknown, MatchQuality.UNKNOWN, "Cancelled", "",
                confidence = 0f, recognitionAttempt = attempt, executionSuppressedReason = "User cancelled"
            )
        }
    }

    /**
     * These three qualities count as good enough to execute and to save the locale; every other
     * quality leads to a retry or a fallback.
     */
    private fun isSatisfactory(result: ParserResult): Boolean {
        return when (result.quality) {
            MatchQuality.EXACT_COMMAND,
            MatchQuality.STRONG_COMMAND,
            MatchQuality.PLAY_SEARCH_WITH_PREFIX -> true
            else -> false
        }
    }

    /**
     * A lower MatchQuality ordinal ranks higher, so the ranking follows the enum's declaration
     * order. Equal qualities compare by strictly greater confidence, so with 0.7 against 0.7 the
     * old result stays.
     */
    private fun isBetter(new: ParserResult, old: ParserResult): Boolean {
        if (new.quality.ordinal < old.quality.ordinal) return true
        if (new.quality.ordinal == old.quality.ordinal) {
            return new.confidence > old.confidence
        }
        return false
    }

    private fun selectBestResult(res1: ParserResult, res2: ParserResult): ParserResult {
        // On a tie the first attempt wins.
        return if (isBetter(res2, res1)) res2 else res1
    }

    private suspend fun executeResult(result: ParserResult) {
        // Unknown commands never reach the executor.
        if (result.command != VoiceCommand.Unknown) {
            executor.execute(result.command)
        }
    }

    private fun saveSuccess(result: ParserResult) {
        // The write runs in its own coroutine, so the flow does not wait for it; the stored tag
        // becomes lastSuccessSet on the next run in AUTO mode.
        if (isSatisfactory(result)) {
            applicationScope.launch {
                settingsRepository.setLastSuccessfulVoiceLocale(result.recognizedLanguageTag)
            }
        }
    }

    /**
     * Unlike stopVoiceControl, this leaves status and transcription as they are.
     */
    fun stop() {
        transcriptionEngine.stop()
    }

    fun destroy() {
        transcriptionEngine.destroy()
    }

    /**
     * Guards startVoiceControl against overlapping runs; it is set before launch and cleared in
     * the launched coroutine's finally block.
     */
    private var isRecognitionInProgress = false
}
