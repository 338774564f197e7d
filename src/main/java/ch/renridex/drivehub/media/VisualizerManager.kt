/*
 * Attaches the platform audio Visualizer to one audio session, turns each FFT capture into 64 bar
 * levels from 0 to 100, and publishes them through a StateFlow. start() replaces any earlier
 * attachment and stop() releases it. The visualizer and currentAudioSessionId fields always change
 * together. An empty array in the flow means no visualizer is attached, while a 64-value array is
 * a live spectrum frame.
 */
package ch.renridex.drivehub.media

import android.content.Context
import android.media.audiofx.Visualizer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

class VisualizerManager(private val context: Context) {
    private var visualizer: Visualizer? = null
    private val _data = MutableStateFlow(FloatArray(0))
    val data: StateFlow<FloatArray> = _data.asStateFlow()
    /**
     * Attached session, or null when none is attached; start() compares against it to skip
     * redundant restarts.
     */
    private var currentAudioSessionId: Int? = null
    private val numBars = 64
    private val numBands = 8
    /**
     * 64 / 8 gives 8 bars per band.
     */
    private val barsPerBand = numBars / numBands

    fun start(audioSessionId: Int?) {
        // Calling again with the same session while attached does nothing, so callers can call
        // start() on every media update.
        if (audioSessionId == currentAudioSessionId && visualizer != null) return
        Log.d("VisualizerManager", "start() called with audioSessionId=$audioSessionId")
        // Null or non-positive ids are not attachable, so any old visualizer is released and the
        // flow is cleared.
        if (audioSessionId == null || audioSessionId <= 0) {
            Log.d("VisualizerManager", "No valid audio session, visualizer not available.")
            stop()
            // Emits only when the flow is not already empty, which avoids a redundant update.
            if (_data.value.isNotEmpty()) _data.value = FloatArray(0)
            currentAudioSessionId = null
            return
        }
        // The previous visualizer must be released before a new one claims the session.
        stop()
        try {
            visualizer = Visualizer(audioSessionId).apply {
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(
                        visualizer: Visualizer?,
                        waveform: ByteArray?,
                        samplingRate: Int
                    ) {}
                    override fun onFftDataCapture(
                        visualizer: Visualizer?,
                        fft: ByteArray?,
                        samplingRate: Int
                    ) {
                        // A frame needs at least one real/imaginary byte pair to yield a
                        // magnitude.
                        if (fft != null && fft.size >= 2) {
                            val spectrum = processFft(fft)
                            _data.value = spectrum
                        }
                    }
                }, Visualizer.getMaxCaptureRate(), true, true)
                enabled = true
            }
            // Set only after construction succeeds, so the failure path leaves no session
            // recorded.
            currentAudioSessionId = audioSessionId
            Log.d("VisualizerManager", "Visualizer attached to session $audioSessionId")
        } catch (e: Exception) {
            Log.e("VisualizerManager", "Error starting visualizer", e)
            currentAudioSessionId = null
            stop()
        }
    }

    fun stop() {
        if (visualizer == null) return
        Log.d("VisualizerManager", "stop() called.")
        try {
            visualizer?.enabled = false
            visualizer?.release()
        } catch (e: Exception) {
            Log.e("VisualizerManager", "Error stopping visualizer", e)
        } finally {
            visualizer = null
            currentAudioSessionId = null
        }
        _data.value = FloatArray(0)
    }

    private fun processFft(fft: ByteArray): FloatArray {
        // Bytes are read as interleaved real/imaginary pairs, so n is the number of frequency
        // bins.
        val n = fft.size / 2
        if (n == 0) return FloatArray(numBars)

        val rawBandMagnitudes = FloatArray(numBands)
        // Example: a 1024-byte capture gives n = 512 and 64 bins per band, so band 7 covers bins
        // 448 to 511. If n < 8, samplesPerBand is 0, bands 0–6 stay at 0 and the last band takes
        // every bin.
        val samplesPerBand = n / numBands

        // Calculate average magnitude for each band from the raw FFT
        for (i in 0 until numBands) {
            val startIdx = i * samplesPerBand
            // Ensure the last band takes all remaining frequencies
            val endIdx = if (i == numBands - 1) n else startIdx + samplesPerBand
            
            var sum = 0.0
            var count = 0
            for (k in startIdx until endIdx) {
                val real = fft[k * 2].toInt()
                val imaginary = fft[k * 2 + 1].toInt()
                val magnitude = sqrt((real * real + imaginary * imaginary).toDouble())
                sum += magnitude
                count++
            }
            rawBandMagnitudes[i] = if (count > 0) (sum / count).toFloat() else 0f
        }
        
        // Find the max magnitude for normalization, avoiding division by zero.
        val maxMagnitude = rawBandMagnitudes.maxOrNull()
        // Scales the loudest band to 1; an all-silent frame divides by 1 and keeps every band at
        // 0.
        val normalizationFactor = if (maxMagnitude != null && maxMagnitude > 0f) maxMagnitude else 1f

        val smoothedBandMagnitudes = FloatArray(numBands)
        // Apply a logarithmic and power curve to shape the response of the 8 bands
        for (i in 0 until numBands) {
            val linearNormalizedValue = (rawBandMagnitudes[i] / normalizationFactor).coerceIn(0f, 1f)
            
            val exponent = 1.3f
            val shapedValue = if (linearNormalizedValue > 0f) {
                // Worked values: 1.0 gives log10(101) ≈ 2.004, raised to 1.3 ≈ 2.47, times 30 ≈
                // 74; 0.1 gives about 31.6.
                log10(linearNormalizedValue * 100f + 1f).pow(exponent)
            } else {
                0f
            }
            // The visualizer data is expected to be in the range [0, 100].
            smoothedBandMagnitudes[i] = (shapedValue * 30).coerceIn(0f, 100f)
        }

        // Assign the smoothed 8 bands to corresponding bars in the 64-bar array
        val finalSpectrum = FloatArray(numBars)
        for(i in 0 until numBands) {
            for(j in 0 until barsPerBand) {
                // Each band fills 8 consecutive bars; for example, band 2 fills bars 16 to 23.
                val barIndex = i * barsPerBand + j
                if (barIndex < numBars) {
                    finalSpectrum[barIndex] = smoothedBandMagnitudes[i]
                }
            }
        }

        return finalSpectrum
    }
}
