/*
 * Holds serializable settings for drawn elements: the sealed base lets kotlinx.serialization pick
 * the subtype by its serial name, and every property has a default so partial input still decodes.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    @Serializable
    @SerialName("panel")
    data class Panel(
        val x: Int = 0,
        val y: Int = 0,
        val width: Int = 400,
        val height: Int = 160,
        val alignment: String = "MiddleLeft",
        val backgroundColor: Long = 0xFF1E1E28L,
        val borderColor: Long = 0xFF444455L,
        val opacity: Float = 1.0f,
        val units: String = "Pixels",
        val zIndex: Int = 0,
        val lines: List<Line> = listOf(Line("Sample Overlay", fontSize = 24)),
    ) : ElementConfig() {
        @Serializable
        data class Line(
            val text: String = "",
            val fontSize: Int? = null,
            val color: Long? = null,
            val bold: Boolean = false,
            val fontFamily: String? = null,
            val fontStyle: String = "NORMAL",
        )

        /**
         * Uses the first line's size, so the default lines give 24, while an empty list or a null
         * size gives 18; having no backing field, it is not serialized.
         */
        private val fontSize: Int get() = lines.firstOrNull()?.fontSize ?: 18
    }
}
