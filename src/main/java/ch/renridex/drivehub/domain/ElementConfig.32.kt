/*
 * Declares the settings that can be stored for a display element. Each subclass is one kind of
 * element, and kotlinx.serialization tells them apart by their serial names. Every field has a
 * default, so encoded data without that field still decodes.
 */
package ch.renridex.drivehub.domain

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The "vehicle_obd" and "vehicle_status" names are written into encoded data, so renaming them
     * stops older saved data from decoding.
     */
    @Serializable
    @SerialName("vehicle_obd")
    data class VehicleObd(
        val pid: String = "",
        val widgetType: String = "",
        val minValue: Float = 0f,
        val maxValue: Float = 0f,
        val label: String? = null,
        val showLabel: Boolean = true,
        val showUnit: Boolean = true,
        val colorProfileId: String = "",
        val customColorProfile: ColorProfile? = null,
        val enableShiftIndicator: Boolean = false,
        val shiftColor: Long = 0xFFFFFFFF,
        val showDrivingMode: Boolean = false,
        val enablePeakHold: Boolean = false,
        val showDecimals: Boolean = false,
        val valueFontSize: Int = 0,
        val unitFontSize: Int = 0,
        val labelFontSize: Int = 0,
        val enableOverlay: Boolean = false,
    ) : ElementConfig()

    /**
     * The color fields are Long because a literal such as 0xFFFFFFFF is above Int.MAX_VALUE.
     */
    @Serializable
    @SerialName("vehicle_status")
    data class VehicleStatus(
        val carColor: Long = 0xFFFFFFFF,
        val openColor: Long = 0xFFFF4444,
    ) : ElementConfig()

}
