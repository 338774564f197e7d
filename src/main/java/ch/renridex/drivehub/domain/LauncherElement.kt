/*
 * Holds one element's layout link, position, size, stacking order, visibility, config and pages as
 * an immutable serializable value.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

/**
 * Because title has a default, decoded input may omit it and it becomes null.
 */
@Serializable
data class LauncherElement(
    val id: String,
    val layoutId: Long,
    val type: ElementType,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val zIndex: Int,
    val visible: Boolean,
    val config: ElementConfig,
    val pages: List<ElementPage>,
    val activePageIndex: Int,
    val pageSwitchBehavior: PageSwitchBehavior,
    val title: String? = null
)
