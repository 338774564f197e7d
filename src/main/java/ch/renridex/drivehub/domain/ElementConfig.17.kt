package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Display settings for each kind of element.
 */
@Serializable
sealed class ElementConfig {

    // ─── Navigation info widget ──────────────────────────────────
    @Serializable
    @SerialName("navigation_info")
    data class NavigationInfo(
        val showNextTurn: Boolean = true,
        val showDistance: Boolean = true,
        val showEta: Boolean = true,
        val fontSize: Int = 16,
        val textColor: Long? = null,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL"
    ) : ElementConfig()

    // ─── Generic panel ───────────────────────────────────────────
    @Serializable
    @SerialName("panel")
    data class Panel(
        val contentType: String = "TEXT",
        val lines: List<Line> = listOf(
            Line("{title}"),
            Line("{artist}")
        ),
        val fontSize: Int = 16,
        val textColor: Long? = null,
        val alignment: String = "CENTER",
        val verticalAlignment: String = "CENTER",
        val backgroundColor: Long = 0x40000000,
        val cornerRadius: Int = 12,
        val padding: Int = 8,
        val maxLines: Int = 5,
        val overflow: String = "ELLIPSIS"
    ) : ElementConfig()

}
