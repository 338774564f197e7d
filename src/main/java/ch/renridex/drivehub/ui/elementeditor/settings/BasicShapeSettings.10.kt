/*
 * Every handler builds a copy of the frame it is given, changing one field, and returns it with
 * the unchanged type to updateActiveContent. The callback's second argument is ignored, so all
 * other fields come from the frame argument.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Update handlers and small helpers for the photo frame editor: each handler
// writes one changed field of the photo frame into the active element content.

// A blank title is stored as no title.
private fun onTitleChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, t: String) =
    model.updateActiveContent { type, _ ->
        type to frame.copy(title = t.takeIf { it.isNotBlank() })
    }


/**
 * Unlike the title, the caption is stored as given, so blank and null both pass through.
 */
private fun onCaptionChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, s: String?) =
    model.updateActiveContent { type, _ -> type to frame.copy(caption = s) }


/**
 * As a RowScope extension, this can only be called inside a Row's content.
 */
@Composable private fun RowScope.CaptionLabel(s: String) = Text(s)



/**
 * toInt truncates toward zero: 12.9f stores 12, -0.5f stores 0, NaN stores 0.
 */
private fun onPaddingChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, f: Float) =
    model.updateActiveContent { type, _ -> type to frame.copy(padding = f.toInt()) }


/**
 * Truncated the same way as padding, so 7.99f stores 7.
 */
private fun onCornerRadiusChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, f: Float) =
    model.updateActiveContent { type, _ -> type to frame.copy(cornerRadius = f.toInt()) }


// ── Photo settings ─────────────────────────────────────────────────────────────

private fun photoFrameMediaSources(state: State<List<MediaSource>>) = state.value


/**
 * The list replaces the images whole, keeping its order and duplicates.
 */
private fun onImagesChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, newList: List<MediaSource>) =
    model.updateActiveContent { type, _ -> type to frame.copy(images = newList) }


/**
 * The whole overlay list is replaced.
 */
private fun onOverlaysChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, newList: List<MediaSource>) =
    model.updateActiveContent { type, _ -> type to frame.copy(overlays = newList) }


/**
 * Makes the same overlays write as onOverlaysChanged.
 */
private fun onOverlayListChanged(model: ElementEditorViewModel, frame: ElementConfig.PhotoFrame, newList: List<MediaSource>) =
    model.updateActiveContent { type, _ -> type to frame.copy(overlays = newList) }

// Media sources read by the text settings.
private fun textMediaSources(state: State<List<MediaSource>>) = state.value
