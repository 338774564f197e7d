package ch.renridex.drivehub.domain

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    @kotlinx.serialization.Serializable
    @SerialName("vehicle_health")
    data class VehicleHealth(
        val autoScan: Boolean = false,
        val showClearButton: Boolean = true,
        val fontSize: Int = 14,
        val textColor: Long? = null,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    /**
     * Every property has a default, so input that omits a field still decodes and takes the value
     * given here.
     */
    @kotlinx.serialization.Serializable
    @SerialName("vehicle_obd")
    data class VehicleObd(
        val pid: String = "010C",
        val widgetType: String = "ANALOG",
        val minValue: Float = 0f,
        val maxValue: Float = 8000f,
        val label: String? = null,
        val showLabel: Boolean = true,
        val showUnit: Boolean = true,
        val colorProfileId: String = "default",
        val customColorProfile: ColorProfile? = null,
        val enableShiftIndicator: Boolean = true,
        val shiftColor: Long = 0xFFFF0000L,
        val showDrivingMode: Boolean = true,
        val enablePeakHold: Boolean = true,
        val showDecimals: Boolean = true,
        val valueFontSize: Int = 0,
        val unitFontSize: Int = 0,
        val labelFontSize: Int = 0,
        val enableOverlay: Boolean = false
    ) : ElementConfig()

}
