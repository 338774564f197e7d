/*
 * Builds Plex image URLs and draws Plex posters and library chips for the launcher. plexImageUrl
 * joins the server URL, an image path and the token, and PlexMetadataItem uses it for each poster,
 * falling back to a movie icon when no URL can be built. In a poster tile, tapping the tile plays
 * the item and tapping the corner button adds it to the playlist, through two separate callbacks.
 * PlexLibraryItem is a plain tappable chip that shows the library title.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.media.plex.PlexDirectory
import ch.renridex.drivehub.media.plex.PlexMetadata
import coil.compose.AsyncImage

/**
 * Plex image URL for a path such as "/library/metadata/1/thumb/2", or null when any part is
 * missing. The token is sent as the X-Plex-Token query parameter.
 */
internal fun plexImageUrl(serverUrl: String, token: String, path: String?): String? {
    // A blank path or blank server URL gives null, but a blank token does not: the URL is then
    // returned without a query.
    if (path.isNullOrBlank() || serverUrl.isBlank()) return null
    val base = serverUrl.trimEnd('/')
    // A path without a leading slash gets one added, so "library/x" and "/library/x" give the same
    // URL.
    val url = if (path.startsWith("/")) "$base$path" else "$base/$path"
    // The token is appended as-is as the only query string.
    return if (token.isBlank()) url else "$url?X-Plex-Token=$token"
}

/**
 * A Plex poster with its title; tapping plays it, the small button adds it to the playlist.
 * fullWidthPoster lets the poster fill the cell width (picker grids).
 */
@Composable
internal fun PlexMetadataItem(
    metadata: PlexMetadata,
    serverUrl: String,
    token: String,
    showTitle: Boolean,
    fullWidthPoster: Boolean = false,
    onPlay: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // Padding comes before clickable, so the 4dp margin is not tappable. The poster and the title
    // are both tappable and run onPlay.
    Column(Modifier.padding(4.dp).clickable(onClick = onPlay)) {
        // Either a fixed 90dp width or the full cell width, then a 2:3 ratio, e.g. 90dp wide gives
        // 135dp tall. Clipping before background keeps the grey fill inside the rounded corners.
        Box(
            (if (fullWidthPoster) Modifier.fillMaxWidth() else Modifier.width(90.dp))
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray),
            contentAlignment = Alignment.Center,
        ) {
            val poster = plexImageUrl(serverUrl, token, metadata.thumb)
            if (poster != null) {
                // matchParentSize fills the box without changing its size, and Crop fills the 2:3
                // frame without letterboxing.
                AsyncImage(model = poster, contentDescription = metadata.title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Movie, null, Modifier.size(32.dp), tint = Color.White)
            }
            // The button sits in the top-end corner over the poster and handles its own tap, so a
            // tap on it runs onAddToPlaylist instead of onPlay.
            IconButton(onClick = onAddToPlaylist, modifier = Modifier.align(Alignment.TopEnd).size(32.dp)) {
                Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "Add to playlist", tint = Color.White)
            }
        }
        // With showTitle false, only the poster shows, and it gets no visible label.
        if (showTitle) {
            Text(metadata.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A Plex library chip; tapping it selects the library. */
@Composable
internal fun PlexLibraryItem(library: PlexDirectory, onClick: () -> Unit) {
    // The outer padding spaces chips apart. The inner padding comes after clickable, so it is part
    // of the tap area.
    Box(
        Modifier.padding(4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(library.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
