/*
 * Holds one layout element's position, size, stacking order and visibility, with its configuration
 * and pages stored as JSON strings.
 */
package ch.renridex.drivehub.data.local.entity

data class ElementEntity(
    val id: String,
    val layoutId: Long,
    val type: String,
    val x: Float, val y: Float, val width: Float, val height: Float,
    val zIndex: Int, val visible: Boolean,
    val configJson: String,
    val pagesJson: String,
    val activePageIndex: Int,
    val pageSwitchBehavior: String,
    val title: String? = null,
)
