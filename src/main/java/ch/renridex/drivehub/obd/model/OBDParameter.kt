/*
 * Describes one readable vehicle value: a pid string used as its identity, a label, a unit, a
 * gauge range, a priority flag and a function that turns raw response bytes into a float. The
 * companion object holds the predefined instances and an entries list of all fifteen. Its
 * createDynamic builds a parameter from a text formula by putting bytes A to D into it and parsing
 * the result. equals and hashCode look only at pid, so sets and map keys treat two parameters with
 * the same pid as one.
 */
package ch.renridex.drivehub.obd.model

/**
 * Ein OBD-II Parameter mit zugehöriger Berechnungslogik.
 * @param pid Die OBD-II PID (z.B. "010C" für RPM, "0105" für Coolant Temp, etc.)
 * @param displayName Anzeigename für die UI
 * @param unit Einheitsangabe (z.B. "km/h", "RPM", "°C")
 * @param minValue Minimalwert für das Grafik
 * @param maxValue Maximalwert für das Grafik
 * @param formula Formel zur Berechnung aus den Rohdaten
 * @param isHighPriority Ob es sich um einen hochfrequenten Wert handelt
 */
class OBDParameter(
    val pid: String,
    val displayName: String,
    val unit: String,
    val minValue: Float = 0f,
    val maxValue: Float = 100f,
    val isHighPriority: Boolean = true,
    val formula: (ByteArray) -> Float
) {
    /**
     * The byte formulas mask each byte with 0xFF so it reads as 0 to 255 rather than as a signed
     * Kotlin Byte; a byte of 0xC8 gives 200 km/h for SPEED, not -56.
     */
    companion object {
        // Vordefinierte Standard OBD-II Parameter (Mode 01)
        val SPEED = OBDParameter(
            pid = "010D",
            displayName = "Speed (OBD)",
            unit = "km/h",
            minValue = 0f,
            maxValue = 260f,
            isHighPriority = true,
            formula = { bytes -> bytes[0].toInt().and(0xFF).toFloat() }
        )

        /**
         * Needs at least two bytes, otherwise indexing throws; bytes 0x1A and 0xF8 give
         * (26*256+248)/4 = 1726 RPM.
         */
        val ENGINE_RPM = OBDParameter(
            pid = "010C",
            displayName = "RPM (OBD)",
            unit = "RPM",
            minValue = 0f,
            maxValue = 8000f,
            isHighPriority = true,
            formula = { bytes -> 
                ((bytes[0].toInt() and 0xFF) shl 8 or (bytes[1].toInt() and 0xFF)).toFloat() / 4 
            }
        )

        /**
         * Scales 0–255 to a percentage: a byte of 128 gives 128*100/255, about 50.2 %.
         * THROTTLE_POS and FUEL_LEVEL use the same scaling.
         */
        val ENGINE_LOAD = OBDParameter(
            pid = "0104",
            displayName = "Engine Load",
            unit = "%",
            minValue = 0f,
            maxValue = 100f,
            isHighPriority = true,
            formula = { bytes -> bytes[0].toInt().and(0xFF) * 100f / 255f }
        )

        /**
         * This parameter and the others whose formula is { 0f } ignore the bytes, so calling their
         * formula always returns 0.
         */
        val GEAR = OBDParameter(
            pid = "VIRTUAL_GEAR",
            displayName = "Gear",
            unit = "",
            minValue = 0f,
            maxValue = 6f,
            isHighPriority = false,
            formula = { 0f }
        )

        /**
         * Reads the bytes as UTF-8 text: "12.4" gives 12.4, while anything toFloatOrNull rejects,
         * such as "12.4V" or an empty array, gives 0.
         */
        val VOLTAGE = OBDParameter(
            pid = "ATRV",
            displayName = "Voltage",
            unit = "V",
            minValue = 10f,
            maxValue = 16f,
            isHighPriority = false,
            formula = { bytes -> String(bytes).toFloatOrNull() ?: 0f }
        )

        /**
         * Subtracting 40 maps the byte range 0–255 onto -40..215, which matches minValue and
         * maxValue; a byte of 90 gives 50 °C. OIL_TEMP decodes the same way.
         */
        val COOLANT_TEMP = OBDParameter(
            pid = "0105",
            displayName = "Coolant Temp",
            unit = "°C",
            minValue = -40f,
            maxValue = 215f,
            isHighPriority = false,
            formula = { bytes -> bytes[0].toInt().and(0xFF) - 40f }
        )

        val OIL_TEMP = OBDParameter(
            pid = "015C",
            displayName = "Oil Temp",
            unit = "°C",
            minValue = -40f,
            maxValue = 215f,
            isHighPriority = false,
            formula = { bytes -> bytes[0].toInt().and(0xFF) - 40f }
        )

        val MAP = OBDParameter(
            pid = "010B",
            displayName = "Manifold Pressure",
            unit = "kPa",
            minValue = 0f,
            maxValue = 255f,
            isHighPriority = true,
            formula = { bytes -> bytes[0].toInt().and(0xFF).toFloat() }
        )

        val BOOST = OBDParameter(
            pid = "CALC_BOOST",
            displayName = "Boost",
            unit = "bar",
            minValue = -1f,
            maxValue = 2f,
            isHighPriority = false,
            formula = { 0f }
        )

        val THROTTLE_POS = OBDParameter(
            pid = "0111",
            displayName = "Throttle",
            unit = "%",
            minValue = 0f,
            maxValue = 100f,
            isHighPriority = true,
            formula = { bytes -> bytes[0].toInt().and(0xFF) * 100f / 255f }
        )

        val FUEL_LEVEL = OBDParameter(
            pid = "012F",
            displayName = "Fuel Level",
            unit = "%",
            minValue = 0f,
            maxValue = 100f,
            isHighPriority = false,
            formula = { bytes -> bytes[0].toInt().and(0xFF) * 100f / 255f }
        )

        val CAN_SPEED = OBDParameter(
            pid = "CAN_SPEED",
            displayName = "Speed (CAN)",
            unit = "km/h",
            minValue = 0f,
            maxValue = 260f,
            isHighPriority = false,
            formula = { 0f }
        )

        val CAN_RPM = OBDParameter(
            pid = "CAN_RPM",
            displayName = "RPM (CAN)",
            unit = "RPM",
            minValue = 0f,
            maxValue = 8000f,
            isHighPriority = false,
            formula = { 0f }
        )

        val CAN_OUT_TEMP = OBDParameter(
            pid = "CAN_OUT_TEMP",
            displayName = "Temp (CAN)",
            unit = "°C",
            minValue = -40f,
            maxValue = 60f,
            isHighPriority = false,
            formula = { 0f }
        )

        val VEHICLE_STATE = OBDParameter(
            pid = "VIRTUAL_STATE",
            displayName = "Vehicle State",
            unit = "",
            minValue = 0f,
            maxValue = 4f,
            isHighPriority = false,
            formula = { 0f }
        )

        /**
         * Liste aller verfügbaren Parameter.
         */
        val entries = listOf(
            SPEED, ENGINE_RPM, CAN_SPEED, CAN_RPM, ENGINE_LOAD, 
            GEAR, VOLTAGE, COOLANT_TEMP, OIL_TEMP, 
            CAN_OUT_TEMP, MAP, BOOST, THROTTLE_POS, 
            FUEL_LEVEL, VEHICLE_STATE
        )

        /**
         * Erstellt einen dynamischen OBDParameter aus einer Konfiguration.
         */
        fun createDynamic(
            pid: String,
            displayName: String,
            unit: String,
            minValue: Float,
            maxValue: Float,
            isHighPriority: Boolean = true,
            formulaString: String
        ): OBDParameter {
            // The lambda captures formulaString and substitutes into it again on every call;
            // nothing is parsed in advance.
            return OBDParameter(
                pid = pid,
                displayName = displayName,
                unit = unit,
                minValue = minValue,
                maxValue = maxValue,
                isHighPriority = isHighPriority,
                formula = { bytes ->
                    try {
                        // Any exception during evaluation becomes 0f, so the formula of a dynamic
                        // parameter never throws, even for an empty array.
                        evaluateFormula(formulaString, bytes)
                    } catch (e: Exception) {
                        0f
                    }
                }
            )
        }

        /**
         * Yields a number only when the formula is a plain literal after substitution: with bytes
         * [26], "A" becomes "26.0" and gives 26, while "A*2" becomes "26.0*2" and falls back to 0.
         */
        private fun evaluateFormula(formula: String, bytes: ByteArray): Float {
            // Ersetze Variablen A, B, C, D... mit den Werten aus den Rohdaten
            val variables = mutableMapOf<Char, Float>()
            // Only uppercase A to D are bound, one for each byte present; a formula that names B
            // when only one byte arrived keeps the letter and so parses to 0.
            if (bytes.isNotEmpty()) variables['A'] = bytes[0].toInt().and(0xFF).toFloat()
            if (bytes.size > 1) variables['B'] = bytes[1].toInt().and(0xFF).toFloat()
            if (bytes.size > 2) variables['C'] = bytes[2].toInt().and(0xFF).toFloat()
            if (bytes.size > 3) variables['D'] = bytes[3].toInt().and(0xFF).toFloat()

            var result = formula
            // Each replace changes every occurrence of the letter, in insertion order A, B, C, D.
            // The inserted digits contain none of these letters, so later passes leave earlier
            // values intact.
            variables.forEach { (char, value) ->
                result = result.replace(char.toString(), value.toString())
            }

            return try {
                // Operatoren werden nicht ausgewertet; nur eine reine Zahl ergibt einen Wert
                result.toFloat()
            } catch (e: Exception) {
                0f
            }
        }
    }

    // Equals/HashCode basierend auf PID
    override fun equals(other: Any?): Boolean {
        // Only pid is compared: a dynamic parameter created with pid "010C" equals ENGINE_RPM even
        // if its formula, range and label differ.
        if (this === other) return true
        if (other !is OBDParameter) return false
        return pid == other.pid
    }

    /**
     * Matches equals, so hash-based collections find parameters by pid.
     */
    override fun hashCode(): Int = pid.hashCode()
}
