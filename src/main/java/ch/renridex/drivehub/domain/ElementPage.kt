/*
 * Serializable page record with a required id, a title defaulting to "Page", and optional content
 * slot, type and config.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

@Serializable
data class ElementPage(
    val id: String,
    val title: String = "Page",
    val contentSlot: String? = null,
    val type: ElementType? = null,
    val config: ElementConfig? = null
)
