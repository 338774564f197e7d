package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

/**
 * A named, saved bundle of [LauncherElement]s.
 */
@Serializable
data class GroupTemplate(
    val id: String,
    val name: String,
    val description: String? = null,
    /** The saved fragment's top-level elements. */
    val children: List<LauncherElement>,
    val clipContent: Boolean = false,
    val revision: Int? = null,
    val syncId: String? = null,
)
