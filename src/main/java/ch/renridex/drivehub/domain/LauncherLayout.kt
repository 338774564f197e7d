/*
 * Describes a named layout, its active flag and design canvas, defaulting to 1280x720 at 160 dpi.
 */
package ch.renridex.drivehub.domain

data class LauncherLayout(
    val id: Long,
    val name: String,
    val isActive: Boolean,
    val designWidth: Int = 1280,
    val designHeight: Int = 720,
    val targetDpi: Int = 160,
)
