/*
 * Immutable state for editing one launcher element: the target layout and element, the working
 * draft, and the layout's design size and density.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherElement

data class ElementEditorState(
    val layoutId: Long,
    val elementId: String?,
    val draft: LauncherElement?,
    val editingPath: List<Int> = emptyList(),
    val parentGroupId: String? = null,
    val layoutDesignWidth: Int = 1280,
    val layoutDesignHeight: Int = 720,
    val layoutTargetDpi: Int = 160
)
