package ch.renridex.drivehub.data.local.entity

import ch.renridex.drivehub.obd.model.ColorProfile
import kotlinx.serialization.Serializable

@Serializable
data class ColorProfileEntity(
    val id: String,
    val name: String,
    val labelColor: Long,
    val valueColor: Long,
    val needleColor: Long,
    val scaleColor: Long,
    val peakHoldColor: Long,
    // ── Sync metadata ─────────────────────────────────────────────────────
    val syncId: String? = null,
    val revision: Long = 0,
    val source: String = "LOCAL",
) {
    fun toDomain() = ColorProfile(
        id = id, name = name, labelColor = labelColor, valueColor = valueColor,
        needleColor = needleColor, scaleColor = scaleColor, peakHoldColor = peakHoldColor,
    )

    companion object {
        // Colour Long values are copied unchanged in both directions.
        fun fromDomain(
            p: ColorProfile,
            syncId: String? = null,
            revision: Long = 0,
            source: String = "LOCAL",
        ) = ColorProfileEntity(
            id = p.id, name = p.name, labelColor = p.labelColor, valueColor = p.valueColor,
            needleColor = p.needleColor, scaleColor = p.scaleColor, peakHoldColor = p.peakHoldColor,
            syncId = syncId, revision = revision, source = source,
        )
    }
}
