/*
 * Serializable layout as the server returns it: LayoutExport content with id, profile, name and
 * revision; only updatedAt and updatedBy may be missing.
 */
package ch.renridex.drivehub.data.remote

import ch.renridex.drivehub.domain.LayoutExport
import kotlinx.serialization.Serializable

@Serializable
data class LayoutServerResponse(
    val layoutId: String,
    val profile: String,
    val name: String,
    val revision: Long,
    val updatedAt: String = "",
    val updatedBy: String = "",
    val content: LayoutExport
)
