/*
 * Draws one list row for a radio station, TV channel or video: an image or fallback icon, the
 * name, and an optional delete button. The icon size is derived from the font size. The background
 * and the font weight show whether the row is active. Row taps are turned off in edit mode and
 * while rendering a preview, while the delete button is turned off only in preview.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.ui.launcher.element.clearIcon
import coil.compose.AsyncImage

/**
 * One radio station, TV channel or video in a list: its icon or thumbnail and its name. The active
 * entry is highlighted. Taps are ignored in edit mode and in previews.
 */
@Composable
internal fun StationItem(
    name: String,
    isActive: Boolean,
    fontSize: TextUnit,
    isEditMode: Boolean,
    isRenderingPreview: Boolean,
    iconPath: String? = null,
    thumbnailPath: String? = null,
    showDelete: Boolean = false,
    modifier: Modifier = Modifier,
    isVideo: Boolean = false,
    onDelete: () -> Unit = {},
    onClick: () -> Unit,
) {
    // iconPath wins whenever it is non-null, so a blank iconPath hides thumbnailPath and leads to
    // the fallback icon below.
    val image = iconPath ?: thumbnailPath
    // The font size's number is doubled and used as dp, with a 24dp minimum, e.g. 16sp gives 32dp
    // and 10sp gives 24dp.
    val iconSize = (fontSize.value * 2f).coerceAtLeast(24f).dp
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.08f))
            .clickable(enabled = !isEditMode && !isRenderingPreview, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (!image.isNullOrBlank()) {
            AsyncImage(model = image, contentDescription = name, modifier = Modifier.size(iconSize).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
        } else {
            // The fallback icon is a movie for videos and a radio otherwise, tinted with the
            // current content color.
            Icon(if (isVideo) Icons.Default.Movie else Icons.Default.Radio, null, Modifier.size(iconSize), tint = LocalContentColor.current)
        }
        Text(
            text = name,
            color = LocalContentColor.current,
            fontSize = fontSize,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (showDelete) {
            // The delete button stays enabled in edit mode and is disabled only while rendering a
            // preview.
            androidx.compose.material3.IconButton(onClick = onDelete, enabled = !isRenderingPreview, content = clearIcon)
        }
    }
}
