/*
 * Renders the lyric line at a given row index as text. The line at activeIndex is drawn bold,
 * fully opaque and in activeTextColor. Every other line is normal weight at 60% opacity in
 * textColor, so with activeIndex 2 only the third line stands out.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.data.repository.LyricLine

internal class LyricsItem(
    private val items: List<LyricLine>,
    private val activeIndex: Int,
    private val activeTextColor: Color,
    private val textColor: Color,
    private val fontSize: TextUnit,
    private val alignment: TextAlign
) {
    /**
     * Looks the line up by index, so an index outside items throws IndexOutOfBoundsException; an
     * activeIndex outside the list, such as -1, leaves every line dimmed.
     */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val line = items[index]
        val isActive = index == activeIndex
        Text(
            text = line.content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .alpha(if (isActive) 1f else 0.6f),
            color = if (isActive) activeTextColor else textColor,
            fontSize = fontSize,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            textAlign = alignment
        )
    }
}
