/*
 * Holds one immutable snapshot of everything the launcher screen draws: the layout and its
 * elements, edit-mode selection, wallpaper, editor toolbar placement, fullscreen, remote and voice
 * status, and edit-button placement.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout

/**
 * As a data class, updates are made by copy() with changed fields. The first five fields have no
 * defaults, so every construction must supply them. The single selected id and the multi-selection
 * set are separate fields, and nothing here keeps them consistent.
 */
data class LauncherUiState(
    val layout: LauncherLayout?,
    val elements: List<LauncherElement>,
    val isEditMode: Boolean,
    val selectedElementId: String?,
    val selectedIds: Set<String>,          // multi-selection
    val snapToGrid: Boolean = true,
    val showWallpaper: Boolean = true,
    val customWallpaperUri: String? = null,
    val editorToolbarScale: Float = 1.0f,
    val editorBarOffsetX: Float = 0f,
    val editorBarOffsetY: Float = 0f,
    val isFullscreen: Boolean = false,
    val fullscreenElementId: String? = null,
    val remoteMode: Boolean = false,
    val voiceStatus: String? = null,
    val voiceTranscription: String? = null,
    val hideEditButton: Boolean = false,
    val editButtonPosition: String = "TOP_END",
    val editButtonPaddingH: Int = 8,
    val editButtonPaddingV: Int = 8,
    val editorHandleMode: String = "AUTO"
)
