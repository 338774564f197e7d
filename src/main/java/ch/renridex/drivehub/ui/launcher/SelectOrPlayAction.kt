package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.media.plex.PlexMetadata

/** In picker mode a click selects the item instead of playing it. */
internal class SelectOrPlayAction(
    val pickerMode: Boolean,
    val onItemSelected: (PlexMetadata) -> Unit,
    val item: PlexMetadata,
    val onPlayMedia: (PlexMetadata) -> Unit,
) : () -> Unit {
    /**
     * Exactly one callback runs per call, and pickerMode cannot change after construction.
     */
    override fun invoke() = if (pickerMode) onItemSelected(item) else onPlayMedia(item)
}
