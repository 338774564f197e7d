package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

/**
 * Serializable export of a layout and its elements.
 */
@Serializable
data class LayoutExport(
    val version: Int = 1,
    val layoutName: String,
    val elements: List<LauncherElement>,
    val designWidth: Int = 1280,
    val designHeight: Int = 720,
    val targetDpi: Int = 160,
    val syncId: String? = null,
    val revision: Int? = null,
)
