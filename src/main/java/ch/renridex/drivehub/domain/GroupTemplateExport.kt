/*
 * Holds a named template's child launcher elements with format version, clipping flag and optional
 * sync metadata.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input that omits version, clipContent, syncId or
 * revision.
 */
@Serializable
data class GroupTemplateExport(
    val version: Int = 1,
    val templateName: String,
    val children: List<LauncherElement>,
    val clipContent: Boolean = false,
    val syncId: String? = null,
    val revision: Int? = null,
)
