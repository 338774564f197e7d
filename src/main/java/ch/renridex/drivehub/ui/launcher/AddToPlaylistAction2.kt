package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.media.plex.PlexMetadata

/** Adds the given item to a playlist. */
internal class AddToPlaylistAction2(
    val onAddToPlaylist: (PlexMetadata) -> Unit,
    val item: PlexMetadata,
) : () -> Unit {
    /**
     * The item is fixed when the action is built, so every call adds that same item.
     */
    override fun invoke() = onAddToPlaylist(item)
}
