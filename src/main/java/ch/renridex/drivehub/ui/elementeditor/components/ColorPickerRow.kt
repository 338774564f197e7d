package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

// Swatches offered by every colour picker row, in display order.
private val presetColors = listOf(
    Color.White, Color(0xFFBDBDBD), Color(0xFF616161), Color.Black,
    Color(0xFFF44336), Color(0xFFFF9800), Color(0xFFFFEB3B), Color(0xFF4CAF50),
    Color(0xFF00BCD4), Color(0xFF2196F3), Color(0xFF3F51B5), Color(0xFF9C27B0), Color(0xFFE91E63),
)

/**
 * A row of colour swatches plus an ARGB hex field. [current] null means "no colour set" (the
 * element's default); the first swatch picks that and reports null to [onChange]. With
 * [showTransparentOption] a fully transparent swatch is offered as well.
 */
@Composable
fun ColorPickerRow(
    current: Color?,
    onChange: (Color?) -> Unit,
    showTransparentOption: Boolean = false,
) {
    val currentArgb = current?.toArgb()
    // The hex field follows the stored colour, but keeps partial input while the user types.
    var hex by remember { mutableStateOf(currentArgb?.let { "%08X".format(it) } ?: "") }
    LaunchedEffect(currentArgb) {
        val typed = hex.toLongOrNull(16)?.let { if (hex.length == 6) 0xFF000000 or it else it }
        if (typed?.toInt() != currentArgb) hex = currentArgb?.let { "%08X".format(it) } ?: ""
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Swatch(null, selected = current == null) { onChange(null) }
            if (showTransparentOption) {
                Swatch(Color.Transparent, selected = currentArgb == Color.Transparent.toArgb()) { onChange(Color.Transparent) }
            }
            presetColors.forEach { color ->
                Swatch(color, selected = currentArgb == color.toArgb()) { onChange(color) }
            }
        }
        OutlinedTextField(
            value = hex,
            onValueChange = { input ->
                hex = input.removePrefix("#").uppercase().take(8)
                // Six digits are read as opaque RGB, eight as ARGB; anything else waits for more.
                when (hex.length) {
                    6 -> hex.toLongOrNull(16)?.let { onChange(Color(0xFF000000 or it)) }
                    8 -> hex.toLongOrNull(16)?.let { onChange(Color(it.toInt())) }
                }
            },
            label = { Text("ARGB hex") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun Swatch(color: Color?, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                shape = CircleShape
            )
            .background(color ?: MaterialTheme.colorScheme.surface, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The "no colour" swatch carries a crossed-circle icon; transparent shows as an empty ring.
        if (color == null) Icon(Icons.Default.Block, contentDescription = "Default color", tint = MaterialTheme.colorScheme.outline)
    }
}
