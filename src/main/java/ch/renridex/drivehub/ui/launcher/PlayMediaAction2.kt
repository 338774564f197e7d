package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.media.plex.PlexMetadata

/** Plays the given item. */
internal class PlayMediaAction2(
    val onPlayMedia: (PlexMetadata) -> Unit,
    val item: PlexMetadata,
) : () -> Unit {
    /**
     * The item is fixed when the action is built, so every call plays that same item.
     */
    override fun invoke() = onPlayMedia(item)
}
