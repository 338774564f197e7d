/*
 * Builds the Compose settings panels for rectangle elements and for the buttons that show an icon
 * with a label, reading current values from an ElementConfig and sending every edit to the view
 * model through updateActiveContent. Each control's callback hands updateActiveContent a lambda
 * that receives a type and a config and returns the pair: the type comes back unchanged, and the
 * config is a copy with the one edited field changed. Colours are stored in the config as Long
 * ARGB values, converted to Compose Color for display and back through toArgb on change. The
 * panels keep no state of their own, so what they show is whatever config is passed in on each
 * recomposition.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Lays out the colour, gradient, corner radius and border controls of a rectangle and
// forwards each change to the view model.
@Composable
fun RectangleSettings(c: ElementConfig.Rectangle, vm: ElementEditorViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Color")
        // The picked colour becomes an Int through toArgb and is widened to Long with sign
        // extension, so opaque red is stored as -65536L rather than 0xFFFF0000L; toInt keeps only
        // the low 32 bits, so both forms display the same colour. A null from the picker is
        // dropped here because c.color is read without a null check. The copy is built from the
        // captured c, not from the config the view model passes as its second argument.
        ColorPickerRow(Color(c.color.toInt()), { color -> color?.let { vm.updateActiveContent { type, _ -> type to c.copy(color = it.toArgb().toLong()) } } })
        
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Use Gradient")
            // Flipping this switch only changes useGradient; the gradient controls below appear or
            // disappear on the recomposition that follows the config update.
            Switch(checked = c.useGradient, onCheckedChange = { vm.updateActiveContent { type, _ -> type to c.copy(useGradient = it) } })
        }
        
        // Turning the gradient off only hides these controls, and gradientEndColor and
        // gradientVertical keep their values in every later copy of c.
        if (c.useGradient) {
            Text("End Color")
            // Unlike the fill colour, a null from the picker is stored as is, which clears the end
            // colour; a null stored value shows the picker with no current colour.
            ColorPickerRow(c.gradientEndColor?.let { Color(it.toInt()) }, { color -> vm.updateActiveContent { type, _ -> type to c.copy(gradientEndColor = color?.toArgb()?.toLong()) } })
            
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Vertical Gradient")
                Switch(checked = c.gradientVertical, onCheckedChange = { vm.updateActiveContent { type, _ -> type to c.copy(gradientVertical = it) } })
            }
        }
        
        Text("Corner Radius: ${c.cornerRadius}")
        // The slider's Float is truncated by toInt, so a drag to 42.7 stores 42, and the label
        // shows that stored Int rather than the raw slider position.
        Slider(value = c.cornerRadius.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to c.copy(cornerRadius = it.toInt()) } }, valueRange = 0f..100f)
        
        Text("Border Size: ${c.borderSize}")
        // Same truncation over 0 to 20, so the stored border size is a whole number in that range.
        Slider(value = c.borderSize.toFloat(), onValueChange = { vm.updateActiveContent { type, _ -> type to c.copy(borderSize = it.toInt()) } }, valueRange = 0f..20f)
        
        // Because of truncation, the slider has to reach 1.0 before this picker shows, since 0.9
        // is stored as 0. Setting the size back to 0 hides the picker but leaves borderColor in
        // the config.
        if (c.borderSize > 0) {
            Text("Border Color")
            // A null from this picker clears borderColor, the same way as the gradient end colour.
            ColorPickerRow(c.borderColor?.let { Color(it.toInt()) }, { color -> vm.updateActiveContent { type, _ -> type to c.copy(borderColor = color?.toArgb()?.toLong()) } })
        }
    }
}

// Shared icon, label, font and design controls of the settings, app drawer and assistant buttons.
@Composable
fun IconWithLabelSettings(
    c: ElementConfig,
    vm: ElementEditorViewModel
) {
    // Each when block reads one field from whichever of the three button subtypes c is and falls
    // back to a fixed default for any other config. For example, a non-button config shows the
    // label switch on, design CLASSIC, font size 14, alignment CENTER and style NORMAL.
    val iconColor = when (c) {
        is ElementConfig.SettingsButton -> c.iconColor
        is ElementConfig.AppDrawerButton -> c.iconColor
        is ElementConfig.AssistantButton -> c.iconColor
        else -> null
    }
    val showLabel = when (c) {
        is ElementConfig.SettingsButton -> c.showLabel
        is ElementConfig.AppDrawerButton -> c.showLabel
        is ElementConfig.AssistantButton -> c.showLabel
        else -> true
    }
    val design = when (c) {
        is ElementConfig.SettingsButton -> c.design
        is ElementConfig.AppDrawerButton -> c.design
        is ElementConfig.AssistantButton -> c.design
        else -> "CLASSIC"
    }
    // Only SettingsButton and AppDrawerButton are read here, so for an AssistantButton iconSize
    // stays null and the icon size slider below is not drawn.
    val iconSize = when (c) {
        is ElementConfig.SettingsButton -> c.iconSize
        is ElementConfig.AppDrawerButton -> c.iconSize
        else -> null
    }
    val textColor = when (c) {
        is ElementConfig.SettingsButton -> c.textColor
        is ElementConfig.AppDrawerButton -> c.textColor
        is ElementConfig.AssistantButton -> c.textColor
        else -> null
    }
    val fontSize = when (c) {
        is ElementConfig.SettingsButton -> c.fontSize
        is ElementConfig.AppDrawerButton -> c.fontSize
        is ElementConfig.AssistantButton -> c.fontSize
        else -> 14
    }
    val alignment = when (c) {
        is ElementConfig.SettingsButton -> c.alignment
        is ElementConfig.AppDrawerButton -> c.alignment
        is ElementConfig.AssistantButton -> c.alignment
        else -> "CENTER"
    }
    val fontFamily = when (c) {
        is ElementConfig.SettingsButton -> c.fontFamily
        is ElementConfig.AppDrawerButton -> c.fontFamily
        is ElementConfig.AssistantButton -> c.fontFamily
        else -> null
    }
    val fontStyle = when (c) {
        is ElementConfig.SettingsButton -> c.fontStyle
        is ElementConfig.AppDrawerButton -> c.fontStyle
        is ElementConfig.AssistantButton -> c.fontStyle
        else -> "NORMAL"
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Icon Color", style = MaterialTheme.typography.titleSmall)
        ColorPickerRow(
            current = iconColor?.let { Color(it.toInt()) },
            onChange = { color ->
                // The new config is copied from the current config
                vm.updateActiveContent { type, it ->
                    val newConfig = when (it) {
                        is ElementConfig.SettingsButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        is ElementConfig.AppDrawerButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        is ElementConfig.AssistantButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        else -> it
                    }
                    // The type is handed back as received; only the config half of the pair
                    // changes.
                    type to newConfig
                }
            }
        )

        // The null check also smart-casts iconSize to non-null, so the label and the slider value
        // can use it directly.
        if (iconSize != null) {
            Text("Icon Size: $iconSize")
            // The update matches only the two subtypes that have iconSize; any other config,
            // including an AssistantButton, is returned unchanged. Truncation means 16.9 is stored
            // as 16.
            Slider(
                value = iconSize.toFloat(),
                onValueChange = { v ->
                    vm.updateActiveContent { type, it ->
                        when (it) {
                            is ElementConfig.SettingsButton -> type to it.copy(iconSize = v.toInt())
                            is ElementConfig.AppDrawerButton -> type to it.copy(iconSize = v.toInt())
                            else -> type to it
                        }
                    }
                },
                valueRange = 16f..128f
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Label")
            // The switch shows the value read above, so for a config outside the three subtypes it
            // shows true, while toggling it returns that config unchanged.
            Switch(
                checked = showLabel,
                onCheckedChange = { show ->
                    vm.updateActiveContent { type, it ->
                        when (it) {
                            is ElementConfig.SettingsButton -> type to it.copy(showLabel = show)
                            is ElementConfig.AppDrawerButton -> type to it.copy(showLabel = show)
                            is ElementConfig.AssistantButton -> type to it.copy(showLabel = show)
                            else -> type to it
                        }
                    }
                }
            )
        }

        Text("Label Text Color", style = MaterialTheme.typography.titleSmall)
        // As with the icon colour, a null from the picker clears the stored text colour rather
        // than being ignored.
        ColorPickerRow(
            current = textColor?.let { Color(it.toInt()) },
            onChange = { color ->
                vm.updateActiveContent { type, it ->
                    val newConfig = when (it) {
                        is ElementConfig.SettingsButton -> it.copy(textColor = color?.toArgb()?.toLong())
                        is ElementConfig.AppDrawerButton -> it.copy(textColor = color?.toArgb()?.toLong())
                        is ElementConfig.AssistantButton -> it.copy(textColor = color?.toArgb()?.toLong())
                        else -> it
                    }
                    type to newConfig
                }
            }
        )
        Text("Label Font Size: $fontSize")
        // Font size is limited to 8 through 48 and truncated, so a drag to 20.6 stores 20.
        Slider(
            value = fontSize.toFloat(),
            onValueChange = { v ->
                vm.updateActiveContent { type, it ->
                    when (it) {
                        is ElementConfig.SettingsButton -> type to it.copy(fontSize = v.toInt())
                        is ElementConfig.AppDrawerButton -> type to it.copy(fontSize = v.toInt())
                        is ElementConfig.AssistantButton -> type to it.copy(fontSize = v.toInt())
                        else -> type to it
                    }
                }
            },
            valueRange = 8f..48f
        )

        Text("Label Alignment")
        Row {
            // One button per alignment value, with the button for the current value disabled, so
            // the disabled button marks the active choice. The value is stored exactly as listed.
            listOf("LEFT", "CENTER", "RIGHT").forEach { align ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, it ->
                            val newConfig = when (it) {
                                is ElementConfig.SettingsButton -> it.copy(alignment = align)
                                is ElementConfig.AppDrawerButton -> it.copy(alignment = align)
                                is ElementConfig.AssistantButton -> it.copy(alignment = align)
                                else -> it
                            }
                            type to newConfig
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = alignment != align
                ) {
                    Text(align)
                }
            }
        }

        Text("Font Family")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // DEFAULT is stored as a null fontFamily and the other names in lower case, so
            // choosing SERIF stores "serif". The enabled check below uses the same mapping, which
            // disables DEFAULT whenever fontFamily is null.
            listOf("DEFAULT", "SANS", "SERIF", "MONOSPACE").forEach { f ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, it ->
                            val familyProp = if (f == "DEFAULT") null else f.lowercase()
                            val newConfig = when (it) {
                                is ElementConfig.SettingsButton -> it.copy(fontFamily = familyProp)
                                is ElementConfig.AppDrawerButton -> it.copy(fontFamily = familyProp)
                                is ElementConfig.AssistantButton -> it.copy(fontFamily = familyProp)
                                else -> it
                            }
                            type to newConfig
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = fontFamily != (if (f == "DEFAULT") null else f.lowercase())
                ) {
                    // Each button's text is drawn in the family it selects, as a preview; DEFAULT
                    // and anything unmatched fall to FontFamily.Default.
                    Text(f, style = androidx.compose.ui.text.TextStyle(fontFamily = when(f) {
                        "SANS" -> androidx.compose.ui.text.font.FontFamily.SansSerif
                        "SERIF" -> androidx.compose.ui.text.font.FontFamily.Serif
                        "MONOSPACE" -> androidx.compose.ui.text.font.FontFamily.Monospace
                        else -> androidx.compose.ui.text.font.FontFamily.Default
                    }))
                }
            }
        }

        Text("Font Style")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The style names are stored unchanged, and the button for the current style is
            // disabled.
            listOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC").forEach { s ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, it ->
                            val newConfig = when (it) {
                                is ElementConfig.SettingsButton -> it.copy(fontStyle = s)
                                is ElementConfig.AppDrawerButton -> it.copy(fontStyle = s)
                                is ElementConfig.AssistantButton -> it.copy(fontStyle = s)
                                else -> it
                            }
                            type to newConfig
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = fontStyle != s
                ) {
                    Text(
                        text = if (s == "NORMAL") "R" else if (s == "BOLD") "B" else if (s == "ITALIC") "I" else "BI",
                        fontWeight = if (s == "BOLD" || s == "BOLD_ITALIC") androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal,
                        fontStyle = if (s == "ITALIC" || s == "BOLD_ITALIC") androidx.compose.ui.text.font.FontStyle.Italic else androidx.compose.ui.text.font.FontStyle.Normal
                    )
                }
            }
        }

        Text("Design", style = MaterialTheme.typography.titleSmall)
        Row {
            // The design name is stored as listed, and the button for the current design is
            // disabled. A config outside the three button subtypes reports CLASSIC, but clicking
            // MODERN returns it unchanged.
            listOf("CLASSIC", "MODERN").forEach { d ->
                Button(
                    onClick = {
                        vm.updateActiveContent { type, it ->
                            val newConfig = when (it) {
                                is ElementConfig.SettingsButton -> it.copy(design = d)
                                is ElementConfig.AppDrawerButton -> it.copy(design = d)
                                is ElementConfig.AssistantButton -> it.copy(design = d)
                                else -> it
                            }
                            type to newConfig
                        }
                    },
                    modifier = Modifier.padding(end = 4.dp),
                    enabled = design != d
                ) {
                    // The button text is the stored name itself, with no preview styling.
                    Text(d)
                }
            }
        }
    }
}
