package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

/** One entry of a layout list. */
@Serializable
data class LayoutListItem(
    val name: String,
    val layoutId: String,
    val revision: Long,
    val updatedAt: String? = null,
    val updatedBy: String? = null,
)
