/*
 * Declares a kotlinx-serializable sealed family of element settings, whose only shown subtype,
 * Panel, is written and read under the serial name "panel".
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * Every property has a default, so input that omits a key still decodes.
     */
    @Serializable
    @SerialName("panel")
    data class Panel(
        val contentType: String = "",
        val lines: List<Line> = emptyList(),
        val fontSize: Int = 0,
        val textColor: Long? = null,
        val alignment: String = "",
        val verticalAlignment: String = "",
        val backgroundColor: Long = 0,
        val cornerRadius: Int = 0,
        val padding: Int = 0,
        val maxLines: Int = 0,
        val overflow: String = "",
    ) : ElementConfig()
}
