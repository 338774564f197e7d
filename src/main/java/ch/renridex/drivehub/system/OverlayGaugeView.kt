/*
 * Draws one live OBD gauge as a standalone Android View. While the view is attached, it collects
 * several repository flows on the main thread, keeps only the latest value of each in fields, and
 * calls invalidate on every update. On each draw, onDraw reads the configured parameter from the
 * latest data and raises the peak. It then picks a renderer from the config's widgetType string.
 * Most renderers size themselves against a 512-unit reference box taken from the view's
 * dimensions; the digital display scales by targetDpi instead. Calling updateConfig swaps the
 * config at once and loads its color profile asynchronously.
 */
package ch.renridex.drivehub.system

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.obd.model.ObdData
import ch.renridex.drivehub.obd.model.TelemetryRepository

import java.util.Locale

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * OverlayGaugeView - Native Android View for real-time OBD gauges.
 */
class OverlayGaugeView(
    context: Context,
    initialConfig: ElementConfig.VehicleObd,
    private val obdRepository: ObdRepository,
    private val telemetryRepository: TelemetryRepository,
    private val colorProfileRepository: ColorProfileRepository,
    private val targetDpi: Int = 160
) : View(context) {

    /**
     * Replaced synchronously by updateConfig, so the next frame already uses the new ranges, flags
     * and widget type.
     */
    private var config: ElementConfig.VehicleObd = initialConfig
    private var obdData: ObdData = ObdData(emptyMap())
    private var connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED
    private var isShiftActive: Boolean = false
    private var effectiveMode: DrivingMode = DrivingMode.NORMAL
    private var peakResetCounter: Int = 0

    /**
     * Starts from the built-in lookup and is later replaced only when the repository returns a
     * non-null profile for a new config.
     */
    private var profile: ColorProfile = ColorProfile.getById(initialConfig.colorProfileId)

    /**
     * Overwritten from the latest data at the start of every onDraw and kept only for that frame.
     */
    private var currentValue: Float = initialConfig.minValue
    /**
     * Only ever rises inside onDraw; it drops back to config.minValue solely when the peak reset
     * flow emits.
     */
    private var peakValueState: Float = initialConfig.minValue

    /**
     * The scope factory supplies its own Job, so cancelling only its children on detach leaves the
     * scope usable for a later attach or updateConfig call.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        // Lets the framework call onDraw for this view, because all rendering happens there rather
        // than in child views.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Collect data flows locally; each update triggers a redraw
        scope.launch {
            // Each collector runs in its own child coroutine because collect suspends for as long
            // as the flow lives; in one coroutine, the first collect would block every later one.
            launch { 
                obdRepository.obdData.collect { 
                    obdData = it
                    invalidate()
                }
            }
            launch {
                telemetryRepository.connectionStatus.collect {
                    connectionStatus = it
                    invalidate()
                }
            }
            launch {
                telemetryRepository.isShiftActive.collect {
                    isShiftActive = it
                    invalidate()
                }
            }
            launch {
                telemetryRepository.effectiveDrivingMode.collect {
                    effectiveMode = it
                    invalidate()
                }
            }
            launch {
                obdRepository.peakResetCounter.collect {
                    peakResetCounter = it
                    // Each emitted counter value resets the peak to the current config's minimum;
                    // the counter itself is not read during drawing.
                    peakValueState = config.minValue
                    invalidate()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Stops all five collectors before the view leaves the window, so detached views no longer
        // receive updates or schedule redraws.
        scope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }

    /**
     * If a frame is drawn before the profile load finishes, it combines the new config with the
     * previous profile; when the load yields null, the old profile stays.
     */
    fun updateConfig(newCfg: ElementConfig.VehicleObd) {
        config = newCfg
        // Re-load profile for the new config
        scope.launch {
            val newProfile = colorProfileRepository.getProfile(newCfg.colorProfileId)
            if (newProfile != null) {
                this@OverlayGaugeView.profile = newProfile
            }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 1. Determine parameter and current value
        val parameter = OBDParameter.entries.find { it.pid == config.pid } ?: OBDParameter.ENGINE_RPM
        // A missing reading shows as config.minValue, which makes every progress value zero.
        val rawValue = obdData.parameters[parameter.pid]?.value ?: config.minValue
        currentValue = rawValue
        // The peak is updated only when a frame is drawn, and invalidate coalesces requests, so
        // values overwritten between frames never reach the peak.
        if (currentValue > peakValueState) peakValueState = currentValue
        
        // 2. Peak hold and shift indicator
        val drawPeak = if (config.enablePeakHold) peakValueState else config.minValue
        val isShift = isShiftActive && config.enableShiftIndicator

        // 3. Draw based on Widget Type
        when (config.widgetType) {
            "ANALOG" -> drawAnalogGauge(canvas, currentValue, drawPeak, parameter, connectionStatus, profile, isShift, effectiveMode)
            "DIGITAL" -> drawDigitalDisplay(canvas, currentValue, parameter, connectionStatus, profile, isShift, effectiveMode)
            "GEAR" -> drawGearDisplay(canvas, currentValue.toInt(), parameter, connectionStatus, profile, isShift, effectiveMode)
            "CIRCULAR" -> drawCircularGauge(canvas, currentValue, drawPeak, parameter, connectionStatus, profile, isShift, effectiveMode)
            "BAR" -> drawBarGauge(canvas, currentValue, drawPeak, parameter, connectionStatus, profile, isShift, effectiveMode)
            else -> drawPlaceholder(canvas)
        }
    }

    /**
     * The arc starts at 135° and sweeps 270° clockwise, from lower left to lower right. The oval
     * spans 20 to 492 reference units from the top-left corner, so on a non-square view it stays
     * in the top-left square while the text stays centered.
     */
    private fun drawCircularGauge(
        canvas: Canvas, 
        value: Float, 
        peak: Float, 
        p: OBDParameter, 
        status: ConnectionStatus, 
        profile: ColorProfile, 
        isShift: Boolean, 
        @Suppress("UNUSED_PARAMETER") mode: DrivingMode
    ) {
        val scale = min(width, height) / 512f
        val centerX = width / 2f
        val centerY = height / 2f
        
        // Arc Paint
        val arcPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = 22f * scale
            style = Paint.Style.STROKE
        }

        val radius = 492f * scale 
        val oval = RectF(20f * scale, 20f * scale, radius, radius)
        
        // Background Arc (Grey)
        arcPaint.color = Color.DKGRAY
        canvas.drawArc(oval, 135f, 270f, false, arcPaint)
        
        // Progress Arc (Interpolated Color)
        val progress = ((value - config.minValue) / (config.maxValue - config.minValue).coerceAtLeast(0.01f)) * 270f
        val progressColor = if (isShift) {
            Color.RED
        } else if (status == ConnectionStatus.RUNNING) {
            val normalizedValue = ((value - config.minValue) / (config.maxValue - config.minValue).coerceAtLeast(0.01f))
            
            // Map 0.0 - 1.0 to Color
            val hue = normalizedValue * 120f // 120 is Green in HSV Hue (0-360)
            Color.HSVToColor(floatArrayOf(hue, 1f, 1f))
        } else Color.GRAY
        
        arcPaint.color = progressColor
        // Clamping keeps below-range values from drawing a backwards arc and above-range values
        // from overrunning the track.
        canvas.drawArc(oval, 135f, progress.coerceIn(0f, 270f), false, arcPaint)

        // Text
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 52f * scale
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        
        // Text appears in both RUNNING and ADAPTER_READY, while the colored arc needs RUNNING.
        // Decimals are skipped for pid 010C and VIRTUAL_GEAR, so 2345.6 shows as "2346" for those
        // and as "2345.6" otherwise.
        val valStr = if (status == ConnectionStatus.RUNNING || status == ConnectionStatus.ADAPTER_READY) {
            if (config.showDecimals && p.pid != "010C" && p.pid != "VIRTUAL_GEAR") String.format(Locale.US, "%.1f", value)
            else value.roundToInt().toString()
        } else "--"
        
        // A positive offset moves the baseline down, because text is drawn upward from its
        // baseline.
        canvas.drawText(valStr, centerX, centerY + (10f * scale), textPaint)

        if (config.showUnit) {
            val unitPaint = Paint().apply {
                isAntiAlias = true
                textSize = 18f * scale
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                alpha = 160
            }
            canvas.drawText(p.unit, centerX, centerY + (40f * scale), unitPaint)
        }
    }

    /**
     * Separate horizontal and vertical scales let the bar stretch with the view's aspect ratio
     * instead of keeping a square layout.
     */
    private fun drawBarGauge(
        canvas: Canvas, 
        value: Float, 
        peak: Float, 
        p: OBDParameter, 
        status: ConnectionStatus, 
        profile: ColorProfile, 
        isShift: Boolean, 
        @Suppress("UNUSED_PARAMETER") mode: DrivingMode
    ) {
        val sX = width / 512f
        val sY = height / 512f
        
        val barPaint = Paint().apply {
            isAntiAlias = true
            // The bar stays green regardless of connection status or shift state.
            color = Color.GREEN
        }

        // Unlike the circular gauge, this ratio has no divisor floor, and it is clamped to 0–1
        // before use.
        val progress = ((value - config.minValue) / (config.maxValue - config.minValue)).coerceIn(0f, 1f)
        // The bar keeps a 40-unit margin on each side; on a 1024-pixel-wide view, sX is 2, so the
        // bar starts at x=80 and is at most 864 pixels long.
        val maxWidth = width - (80f * sX)
        val barWidth = maxWidth * progress
        
        // The bar is 40 vertical units tall and centered on the view's middle line, with the value
        // text drawn over it.
        canvas.drawRect(
            40f * sX, 
            height / 2f - (40f * sY / 2), 
            40f * sX + barWidth,
            height / 2f + (40f * sY / 2),
            barPaint
        )

        // Overlay Text
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 48f * sY
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        
        val valStr = if (status == ConnectionStatus.RUNNING || status == ConnectionStatus.ADAPTER_READY) {
            if (config.showDecimals && p.pid != "010C" && p.pid != "VIRTUAL_GEAR") String.format(Locale.US, "%.1f", value)
            else value.roundToInt().toString()
        } else "--"
        
        canvas.drawText(valStr, width / 2f, height / 2f, textPaint)

        if (config.showUnit) {
            val unitPaint = Paint().apply {
                isAntiAlias = true
                textSize = 20f * sY
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                alpha = 180
            }
            canvas.drawText(p.unit, width / 2f, height / 2f + 35f * sY, unitPaint)
        }
    }
    
    /**
     * Renders the gear in text only; no arc or value formatting is involved.
     */
    private fun drawGearDisplay(
        canvas: Canvas, 
        gear: Int, 
        @Suppress("UNUSED_PARAMETER") p: OBDParameter, 
        @Suppress("UNUSED_PARAMETER") status: ConnectionStatus, 
        @Suppress("UNUSED_PARAMETER") profile: ColorProfile, 
        @Suppress("UNUSED_PARAMETER") isShift: Boolean, 
        @Suppress("UNUSED_PARAMETER") mode: DrivingMode
    ) {
        val scale = min(width, height) / 512f
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 96f * scale
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        // The gear comes from truncating the float, so 2.9 shows as "2". Zero or negative values
        // show "N" whatever the connection status.
        canvas.drawText(if (gear > 0) gear.toString() else "N", width / 2f, height / 2f + (30f * scale), textPaint)
    }

    /**
     * Differs from the circular gauge in its thinner stroke, its oval inset from 40 to 472 units,
     * its flat red/green/gray color, and a progress ratio with no divisor floor.
     */
    private fun drawAnalogGauge(
        canvas: Canvas, 
        value: Float, 
        peak: Float, 
        p: OBDParameter, 
        status: ConnectionStatus, 
        profile: ColorProfile, 
        isShift: Boolean, 
        @Suppress("UNUSED_PARAMETER") mode: DrivingMode
    ) {
        val scale = min(width, height) / 512f
        val centerX = width / 2f
        val centerY = height / 2f
        
        // Arc Paint
        val arcPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = 8f * scale
            style = Paint.Style.STROKE
        }

        val radius = 472f * scale
        val oval = RectF(40f * scale, 40f * scale, radius, radius)
        
        // Background Arc (Grey)
        arcPaint.color = Color.DKGRAY
        canvas.drawArc(oval, 135f, 270f, false, arcPaint)
        
        // Progress Arc
        val progress = ((value - config.minValue) / (config.maxValue - config.minValue)) * 270f
        val progressColor = if (isShift) {
            Color.RED
        } else if (status == ConnectionStatus.RUNNING) {
            Color.GREEN
        } else {
            Color.GRAY
        }
        
        arcPaint.color = progressColor
        canvas.drawArc(oval, 135f, progress.coerceIn(0f, 270f), false, arcPaint)

        // Text
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 52f * scale
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        
        val valStr = if (status == ConnectionStatus.RUNNING || status == ConnectionStatus.ADAPTER_READY) {
            if (config.showDecimals && p.pid != "010C" && p.pid != "VIRTUAL_GEAR") String.format(Locale.US, "%.1f", value)
            else value.roundToInt().toString()
        } else "--"
        
        canvas.drawText(valStr, centerX, centerY, textPaint)

        if (config.showUnit) {
            val unitPaint = Paint().apply {
                isAntiAlias = true
                textSize = 20f * scale
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                alpha = 180
            }
            canvas.drawText(p.unit, centerX, centerY + (35f * scale), unitPaint)
        }
    }

    private fun drawDigitalDisplay(
        canvas: Canvas, 
        value: Float, 
        p: OBDParameter, 
        status: ConnectionStatus, 
        @Suppress("UNUSED_PARAMETER") profile: ColorProfile, 
        @Suppress("UNUSED_PARAMETER") isShift: Boolean, 
        mode: DrivingMode
    ) {
        // Sizing depends on targetDpi rather than view size: 160 gives a scale of 1 and 320 gives
        // 2, so the text does not shrink with small views.
        val scale = targetDpi / 160f
        val centerX = width / 2f
        val centerY = height / 2f
        
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 64f * scale
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        
        val valStr = if (status == ConnectionStatus.RUNNING || status == ConnectionStatus.ADAPTER_READY) {
            if (config.showDecimals && p.pid != "010C" && p.pid != "VIRTUAL_GEAR") String.format(Locale.US, "%.1f", value)
            else value.roundToInt().toString()
        } else "--"

        // Driving Mode Badge
        if (config.showDrivingMode) {
            // The badge reuses the 64-unit value paint and prints the enum constant's name near
            // the top.
            canvas.drawText(mode.name, centerX, 60f * scale, textPaint)
        }

        canvas.drawText(valStr, centerX, centerY, textPaint)

        if (config.showUnit) {
            val unitPaint = Paint().apply {
                isAntiAlias = true
                textSize = 22f * scale
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                alpha = 180
            }
            canvas.drawText(p.unit, centerX, centerY + (55f * scale), unitPaint)
        }
    }

    /**
     * Reached for any widgetType string that does not exactly match one of the five cases in
     * onDraw.
     */
    private fun drawPlaceholder(canvas: Canvas) {
        val scale = min(width, height) / 512f
        val paint = Paint().apply {
            isAntiAlias = true
            color = Color.LTGRAY
            textAlign = Paint.Align.CENTER
            textSize = 52f * scale
        }
        canvas.drawText("OBD", width / 2f, height / 2f, paint)
    }
}
