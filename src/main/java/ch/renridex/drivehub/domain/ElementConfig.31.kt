package ch.renridex.drivehub.domain

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /** Configuration of one OBD value widget and its display options. */
    @SerialName("vehicle_obd")
    @Serializable
    data class VehicleObd(
        val pid: String = "010C",
        val widgetType: String = "ANALOG",
        val minValue: Float = 0f,
        val maxValue: Float = 8000f,
        val label: String? = null,
        val showLabel: Boolean = true,
        val showUnit: Boolean = true,
        /** ID eines vordefinierten ColorProfiles */
        val colorProfileId: String = "default",
        /** Benutzerdefiniertes Farbprofil */
        val customColorProfile: ColorProfile? = null,
        /** Shift Indicator aktivieren */
        val enableShiftIndicator: Boolean = true,
        /** Farbe des Shift Indicators */
        val shiftColor: Long = 0xFFFF0000,
        /** Driving Mode Anzeige */
        val showDrivingMode: Boolean = true,
        /** Peak-Hold: maximalen Wert anzeigen */
        val enablePeakHold: Boolean = true,
        /** Dezimalstellen bei numerischen Werten anzeigen */
        val showDecimals: Boolean = true,

        // ── Font-Size Overrides ──
        val valueFontSize: Int    = 0,
        val unitFontSize: Int     = 0,
        val labelFontSize: Int    = 0,

        // ── Overlay mode ──
        val enableOverlay: Boolean = false,
    ) : ElementConfig()

}
