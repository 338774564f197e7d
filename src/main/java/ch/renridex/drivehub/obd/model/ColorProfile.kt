/*
 * Defines a serializable colour palette that gives a label, value, needle, scale and peak-hold
 * colour, each as a Long. Seven built-in presets live in the companion, and each has the top byte
 * 0xFF. Callers resolve a stored id string back to a preset through getById.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
data class ColorProfile(
    val id: String,
    val name: String,
    val labelColor: Long,
    val valueColor: Long,
    val needleColor: Long,
    val scaleColor: Long,
    val peakHoldColor: Long,
) {
    /**
     * The presets are fixed singletons. Only those listed in builtIn can be found by id.
     */
    companion object {
        val DEFAULT = ColorProfile(
            id = "default",
            name = "Standard",
            labelColor = 0xFFAAAAAAL,
            valueColor = 0xFFFFFFFFL,
            needleColor = 0xFFFF0000L,
            scaleColor = 0xFFFFFFFFL,
            peakHoldColor = 0xFFFFFF00L,
        )
        val SPORT = ColorProfile(
            id = "sport",
            name = "Sport",
            labelColor = 0xFFCCCCCCL,
            valueColor = 0xFFFFFF00L,
            needleColor = 0xFFFF0000L,
            scaleColor = 0xFFFFFFFFL,
            peakHoldColor = 0xFFFFA500L,
        )
        val BLUESHIFT = ColorProfile(
            id = "blueshift",
            name = "BlueShift",
            labelColor = 0xFF0099CCL,
            valueColor = 0xFFFFFF00L,
            needleColor = 0xFF0099CCL,
            scaleColor = 0xFFFFFF00L,
            peakHoldColor = 0xFFFFD400L,
        )
        val NIGHTDRIVE = ColorProfile(
            id = "nightdrive",
            name = "NightDrive",
            labelColor = 0xFF8AA0B8L,
            valueColor = 0xFFFFFFFFL,
            needleColor = 0xFFFF3B3BL,
            scaleColor = 0xFF5F6F85L,
            peakHoldColor = 0xFFFFCC00L,
        )
        val CYBERBLUE = ColorProfile(
            id = "cyberblue",
            name = "CyberBlue",
            labelColor = 0xFF00BFFFL,
            valueColor = 0xFFFFFFFFL,
            needleColor = 0xFF00BFFFL,
            scaleColor = 0xFF00BFFFL,
            peakHoldColor = 0xFF7AFFBFL,
        )
        /**
         * The id "iceblue" differs from the property name ICE, and lookups match only the id
         * string.
         */
        val ICE = ColorProfile(
            id = "iceblue",
            name = "IceBlue",
            labelColor = 0xFF9BDCFFL,
            valueColor = 0xFFE8FAFFL,
            needleColor = 0xFF5CCFFFL,
            scaleColor = 0xFF9BDCFFL,
            peakHoldColor = 0xFFFFFFFFL,
        )
        val VOLT = ColorProfile(
            id = "voltgreen",
            name = "Volt",
            labelColor = 0xFF00FF9CL,
            valueColor = 0xFFEAFFF7L,
            needleColor = 0xFF00FF9CL,
            scaleColor = 0xFF00FF9CL,
            peakHoldColor = 0xFFAAFF00L,
        )
        /**
         * This list is the search order for getById. A preset left out of it resolves to DEFAULT.
         */
        val builtIn = listOf(DEFAULT, SPORT, BLUESHIFT, NIGHTDRIVE, CYBERBLUE, ICE, VOLT)
        /**
         * The first id match wins. A null or unknown id falls back to DEFAULT, so getById("sport")
         * gives SPORT and getById(null) gives DEFAULT.
         */
        fun getById(id: String?) = builtIn.find { it.id == id } ?: DEFAULT
    }
}
