/*
 * Builds the Compose editor panels for a shape element and for the app-drawer, settings, assistant
 * and AU-box elements. Every control reads the config passed in for display, and on change hands a
 * lambda to ElementEditorViewModel.updateActiveContent. That lambda receives a type and the
 * current config, copies the matching config subtype with the new value, and returns the type
 * paired with the result. Config subtypes that do not match are returned unchanged.
 * StyleColorPicker keeps a small local Default/Custom/Transparent selection, re-derived from the
 * stored color each time the config changes, so that a chosen Custom mode shows its picker even
 * before a color is set.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.elementeditor.components.ColorPickerRow
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

/**
 * Shows the per-style color pickers, then a shared size slider, then width/height/link controls
 * only for BigBoxConfig or a top-height slider only for DoubleBoxConfig.
 */
@Composable
fun BasicShapeSettings(
    config: ElementConfig,
    viewModel: ElementEditorViewModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Text("Basic Shapes Configuration", style = MaterialTheme.typography.titleMedium)

        // One color picker is added for each entry in STYLER_ORDER, in that order.
        STYLER_ORDER.forEach { style ->
            StyleColorPicker(style, config, viewModel)
        }

        Text("General Size", style = MaterialTheme.typography.titleSmall)
        // Any config not listed here, including DoubleBoxConfig, shows a size of 80, and the
        // slider below leaves such configs unchanged.
        val currentBase = when (config) {
            is BigBoxConfig -> config.width
            is BoothBoxConfig -> config.base
            is TowBoxConfig -> config.base
            is MapBoxConfig -> config.base
            is PencilBoxConfig -> config.base
            else -> 80
        }
        Text("Size: $currentBase", style = MaterialTheme.typography.labelSmall)
        // Slider floats are truncated by toInt, so dragging to 47.9 stores 47. For BigBoxConfig
        // the general size drives width, and it drives height too while dimensions are linked.
        Slider(
            value = currentBase.toFloat(),
            onValueChange = { v ->
                viewModel.updateActiveContent { type, it ->
                    val newConfig = when (it) {
                        is BigBoxConfig -> { val h = if (it.linkedDimensions) v.toInt() else it.height; it.copy(width = v.toInt(), height = h) }
                        is BoothBoxConfig -> it.copy(base = v.toInt())
                        is TowBoxConfig -> it.copy(base = v.toInt())
                        is MapBoxConfig -> it.copy(base = v.toInt())
                        is PencilBoxConfig -> it.copy(base = v.toInt())
                        else -> it
                    }
                    // The type is passed through untouched, so only the config content changes.
                    type to newConfig
                }
            },
            valueRange = 20f..200f,
            modifier = Modifier.semantics { contentDescription = "Shape Size Slider" }
        )

        // Only BigBoxConfig has separate width and height, so these extra controls are limited to
        // it.
        if (config is BigBoxConfig) {
            Text("Width: ${config.width}", style = MaterialTheme.typography.labelSmall)
            // This does the same as the general size slider for BigBoxConfig. For example, with
            // linking on, moving it to 120 gives width 120 and height 120.
            Slider(
                value = config.width.toFloat(),
                onValueChange = { v ->
                    viewModel.updateActiveContent { type, it ->
                        if (it is BigBoxConfig) {
                            // The update reads linkedDimensions from the config handed to the
                            // lambda, not from the captured config, so it acts on the content
                            // current at update time.
                            val newHeight = if (it.linkedDimensions) v.toInt() else it.height
                            type to it.copy(width = v.toInt(), height = newHeight)
                        } else type to it
                    }
                },
                valueRange = 20f..200f,
                modifier = Modifier.semantics { contentDescription = "Shape Width Slider" }
            )
            // Height can only be changed by hand while the dimensions are unlinked.
            Text("Height: ${config.height}", style = MaterialTheme.typography.labelSmall)
            // The slider is disabled while linked, and the callback checks the same flag again, so
            // a stray event cannot change height on its own.
            Slider(
                value = config.height.toFloat(),
                onValueChange = { v ->
                    if (!config.linkedDimensions) {
                        // This branch only writes height and leaves width alone.
                        viewModel.updateActiveContent { type, it ->
                            if (it is BigBoxConfig) type to it.copy(height = v.toInt()) else type to it
                        }
                    }
                },
                enabled = !config.linkedDimensions,
                valueRange = 20f..200f,
                modifier = Modifier.semantics { contentDescription = "Shape Height Slider" }
            )
            // Turning the link on snaps height to the current width, so the two start out equal.
            // Turning it off keeps whatever height is stored.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Linked Size", style = MaterialTheme.typography.labelSmall)
                Switch(
                    checked = config.linkedDimensions,
                    onCheckedChange = { link ->
                        viewModel.updateActiveContent { type, it ->
                            if (it is BigBoxConfig) {
                                // If linking is enabled with width 150 and height 90, height
                                // becomes 150. If linking is disabled, height stays 90.
                                val h = if (link) it.width else it.height
                                type to it.copy(linkedDimensions = link, height = h)
                            } else type to it
                        }
                    },
                    modifier = Modifier.semantics { contentDescription = "Linked Shape Size Switch" }
                )
            }
        } else if (config is DoubleBoxConfig) {
            // For DoubleBoxConfig the general size and this height are stored separately, in base
            // and horizontalHeight.
            Text("Height: ${config.horizontalHeight}", style = MaterialTheme.typography.labelSmall)
            Slider(
                value = config.horizontalHeight.toFloat(),
                onValueChange = { v ->
                    viewModel.updateActiveContent { type, it ->
                        if (it is DoubleBoxConfig) type to it.copy(horizontalHeight = v.toInt()) else type to it
                    }
                },
                valueRange = 20f..200f,
                modifier = Modifier.semantics { contentDescription = "Top Shape Height Slider" }
            )
        }
    }
}

/**
 * The stored color under the lowercased style key acts as three-way state. Null means Default, -1L
 * means Transparent, and any other value is a custom color.
 */
@Composable
fun StyleColorPicker(style: String, config: ElementConfig, viewModel: ElementEditorViewModel) {
    // The selection is remembered per picker instance. It starts at Default and is corrected by
    // the effect below once the stored value has been read.
    var state by remember { mutableStateOf(0) } // 0: Default, 1: Custom, 2: Transparent

    // Keyed on config, so every new config recomputes the mode, and a change made elsewhere is
    // reflected in the chips.
    LaunchedEffect(config) {
        // The -1L check must come before the null check's else branch. Otherwise the transparent
        // sentinel would be treated as a custom color.
        val custom = getStyleProp(config, style.lowercase(), "color")
        if (custom == -1L) state = 2
        else if (custom == null) state = 0
        else state = 1
    }

    // Renders the three mode chips and, only in Custom mode, a color picker row.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("$style Color", style = MaterialTheme.typography.titleSmall)
        // The chip index doubles as the state value, so the label order Default, Custom,
        // Transparent must match 0, 1 and 2.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Default", "Custom", "Transparent").forEachIndexed { index, label ->
                FilterChip(
                    selected = state == index,
                    onClick = {
                        state = index
                        viewModel.updateActiveContent { type, it ->
                            val newConfig = when {
                                // Default clears the stored color, which the mode reading above
                                // maps back to 0.
                                index == 0 -> setStyleProp(it, style.lowercase(), "color", null)
                                // Transparent stores the -1L sentinel, which maps back to state 2.
                                index == 2 -> setStyleProp(it, style.lowercase(), "color", -1L)
                                else -> {
                                    // Custom keeps an existing custom color. It seeds the
                                    // all-bits-set 32-bit value only when the current value is
                                    // null or the transparent sentinel.
                                    val current = getStyleProp(it, style.lowercase(), "color")
                                    // The positive long form 0xFFFFFFFFL is used because its Int
                                    // form is -1, so Color() still reads it as all bits set, while
                                    // the stored Long differs from the -1L sentinel.
                                    if (current == null || current == -1L) setStyleProp(it, style.lowercase(), "color", 0xFFFFFFFFL)
                                    else it
                                }
                            }
                            // Only the style color changes here. The type is returned as given.
                            type to newConfig
                        }
                    },
                    label = { Text(label) },
                    modifier = Modifier.semantics { contentDescription = "$label $style Color Option" }
                )
            }
        }

        // State is set locally on chip click, so the picker appears at once, even before the
        // config update arrives.
        if (state == 1) {
            // Falls back to the seed value if the stored color is still null or missing for this
            // style.
            val currentColor = getStyleProp(config, style.lowercase(), "color") ?: 0xFFFFFFFFL
            // A chosen color's ARGB Int, widened with toLong, is sign-extended. An all-bits-set
            // color would therefore become -1L and be read as Transparent, so it is remapped to
            // 0xFFFFFFFFL before storing.
            ColorPickerRow(
                selectedColor = Color(currentColor.toInt()),
                onColorSelected = { c ->
                    viewModel.updateActiveContent { type, it -> type to setStyleProp(it, style.lowercase(), "color", c.toArgb().toLong().let { v -> if (v == -1L) 0xFFFFFFFFL else v }) }
                }
            )
        }
    }
}

// Shared icon, label, font and design controls of the settings, app drawer and assistant buttons.
@Composable
fun IconWithLabelSettings(
    c: ElementConfig,
    vm: ElementEditorViewModel
) {
    // Each property is read from whichever of the three button configs is present. Other configs
    // fall back to fixed defaults, such as no icon color, label shown, CLASSIC design, font size
    // 14, CENTER alignment and NORMAL style.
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
    // Only SettingsButton and AppDrawerButton carry an icon size. For AssistantButton this stays
    // null, which hides the size slider below.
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

    // Every control below writes to the same three button subtypes. AssistantButton is left out
    // only for icon size.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Icon Color", style = MaterialTheme.typography.titleSmall)
        // The picker may report a null color. That null is stored as-is, clearing the icon color,
        // while any other color is stored as its ARGB Int widened to Long.
        ColorPickerRow(
            selectedColor = iconColor?.let { Color(it.toInt()) },
            onColorSelected = { color ->
                // The new config is copied from the current config
                vm.updateActiveContent { type, it ->
                    val newConfig = when (it) {
                        is ElementConfig.SettingsButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        is ElementConfig.AppDrawerButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        is ElementConfig.AssistantButton -> it.copy(iconColor = color?.toArgb()?.toLong())
                        else -> it
                    }
                    type to newConfig
                }
            }
        )

        // The slider appears only when the config carries an icon size, so AssistantButton gets no
        // icon size control.
        if (iconSize != null) {
            Text("Icon Size: $iconSize")
            // The icon size range is 16 to 128. The value is truncated to an Int before it is
            // stored.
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

        // The switch shows showLabel for the three button subtypes, and true for any other config.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Label")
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
        // Works like the icon color picker, but writes textColor. A null color clears it.
        ColorPickerRow(
            selectedColor = textColor?.let { Color(it.toInt()) },
            onColorSelected = { color ->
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
        // The font size range is 8 to 48, stored as a truncated Int.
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
        // Each alignment button is disabled while it is the current value, so the disabled button
        // marks the active choice.
        Row {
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
            // DEFAULT is stored as a null font family, and the other options as their lowercased
            // name, such as SERIF becoming serif.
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
                    // Each label is drawn in the family it selects, so it works as a preview.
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
            // The style strings are stored as-is, and the button matching the current value is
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
            // Offers two design values. The current one is shown as a disabled button.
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
                    Text(d)
                }
            }
        }
    }
}

/**
 * Adds the shared button controls, then the drawer layout, group drawer colors and icon sizes, and
 * app title color.
 */
@Composable
fun AppDrawerSettings(
    config: ElementConfig,
    viewModel: ElementEditorViewModel,
    modifier: Modifier = Modifier
) {
    // Returns before composing anything unless the config is an AppDrawerButton. This lets the
    // type-specific fields below be read after the smart cast.
    if (config !is ElementConfig.AppDrawerButton) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("App Drawer Configuration", style = MaterialTheme.typography.titleMedium)
        // The shared icon, label, font and design controls come first, then the drawer-specific
        // ones.
        IconWithLabelSettings(config, viewModel)

        Text("Layout", style = MaterialTheme.typography.titleSmall)
        Text("Icon per Row: ${config.iconsPerRow}", style = MaterialTheme.typography.labelSmall)
        // steps = 6 adds six stops between the ends. The slider therefore snaps to the eight whole
        // values 1 through 8.
        Slider(
            value = config.iconsPerRow.toFloat(),
            onValueChange = { v ->
                viewModel.updateActiveContent { type, it ->
                    if (it is ElementConfig.AppDrawerButton) type to it.copy(iconsPerRow = v.toInt()) else type to it
                }
            },
            valueRange = 1f..8f,
            steps = 6,
            modifier = Modifier.semantics { contentDescription = "Icons Per Row Slider" }
        )

        // The weight on the label pushes the switch to the row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Split by Letters", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Switch(
                checked = config.splitByLetters,
                onCheckedChange = { split ->
                    viewModel.updateActiveContent { type, it ->
                        if (it is ElementConfig.AppDrawerButton) type to it.copy(splitByLetters = split) else type to it
                    }
                },
                modifier = Modifier.semantics { contentDescription = "Split Apps by Letters Switch" }
            )
        }

        Text("Group Drawer Background (Cascading)", style = MaterialTheme.typography.titleSmall)
        // The style key groupdrawer goes through the three-mode picker, so this color can also be
        // Default or Transparent.
        StyleColorPicker("groupdrawer", config, viewModel)

        Text("Group Drawer Content", style = MaterialTheme.typography.titleSmall)
        Text("Group Icon Color", style = MaterialTheme.typography.labelSmall)
        // A null pick clears groupIconColor. Any other pick is stored as its ARGB value widened to
        // Long.
        ColorPickerRow(
            selectedColor = config.groupIconColor?.let { Color(it.toInt()) },
            onColorSelected = { c ->
                viewModel.updateActiveContent { type, it ->
                    if (it is ElementConfig.AppDrawerButton) type to it.copy(groupIconColor = c?.toArgb()?.toLong()) else type to it
                }
            }
        )
        // The group icon size range is 16 to 128, stored as a truncated Int.
        Text("Group Icon Size: ${config.groupIconSize}", style = MaterialTheme.typography.labelSmall)
        Slider(
            value = config.groupIconSize.toFloat(),
            onValueChange = { v ->
                viewModel.updateActiveContent { type, it ->
                    if (it is ElementConfig.AppDrawerButton) type to it.copy(groupIconSize = v.toInt()) else type to it
                }
            },
            valueRange = 16f..128f,
            modifier = Modifier.semantics { contentDescription = "Group Icon Size Slider" }
        )
        // The app icon size uses the same 16 to 128 range, written to appIconSize.
        Text("App Icon Size: ${config.appIconSize}", style = MaterialTheme.typography.labelSmall)
        Slider(
            value = config.appIconSize.toFloat(),
            onValueChange = { v ->
                viewModel.updateActiveContent { type, it ->
                    if (it is ElementConfig.AppDrawerButton) type to it.copy(appIconSize = v.toInt()) else type to it
                }
            },
            valueRange = 16f..128f,
            modifier = Modifier.semantics { contentDescription = "App Icon Size Slider" }
        )

        // This switch only writes the lockAppIconSize flag. It does not disable the app icon size
        // slider above.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lock App Icon Size", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Switch(
                checked = config.lockAppIconSize,
                onCheckedChange = { lock ->
                    viewModel.updateActiveContent { type, it ->
                        if (it is ElementConfig.AppDrawerButton) type to it.copy(lockAppIconSize = lock) else type to it
                    }
                },
                modifier = Modifier.semantics { contentDescription = "Lock App Icon Size Switch" }
            )
        }

        Text("App Title Color", style = MaterialTheme.typography.labelSmall)
        // Works like the group icon color picker, but writes appTextColor.
        ColorPickerRow(
            selectedColor = config.appTextColor?.let { Color(it.toInt()) },
            onColorSelected = { c ->
                viewModel.updateActiveContent { type, it ->
                    if (it is ElementConfig.AppDrawerButton) type to it.copy(appTextColor = c?.toArgb()?.toLong()) else type to it
                }
            }
        )
    }
}

/**
 * Shows style pickers, a labels toggle, the button background picker, and the button content color
 * and icon size for AuBoxConfig.
 */
@Composable
fun AuBoxSettings(
    config: ElementConfig,
    viewModel: ElementEditorViewModel,
    modifier: Modifier = Modifier
) {
    // Returns without composing anything for any other config type, which also enables the smart
    // cast below.
    if (config !is AuBoxConfig) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("AU Box Configuration", style = MaterialTheme.typography.titleMedium)

        // Uses the same per-style color pickers as the basic shapes panel, one for each
        // STYLER_ORDER entry.
        STYLER_ORDER.forEach { style ->
            StyleColorPicker(style, config, viewModel)
        }

        // The weight on the label pushes the switch to the row's end. The switch writes only
        // showLabels.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Labels", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Switch(
                checked = config.showLabels,
                onCheckedChange = { show ->
                    viewModel.updateActiveContent { type, it ->
                        if (it is AuBoxConfig) type to it.copy(showLabels = show) else type to it
                    }
                },
                modifier = Modifier.semantics { contentDescription = "AU Show Labels Switch" }
            )
        }

        Text("AU Button Background (Cascading)", style = MaterialTheme.typography.titleSmall)
        // The button style key gets its own Default/Custom/Transparent picker, separate from the
        // STYLER_ORDER pickers above.
        StyleColorPicker("button", config, viewModel)

        Text("AU Button Content", style = MaterialTheme.typography.titleSmall)
        Text("Icon Color (Cascades to button)", style = MaterialTheme.typography.labelSmall)
        // A null pick clears contentColor. Any other pick is stored as its ARGB value widened to
        // Long.
        ColorPickerRow(
            selectedColor = config.contentColor?.let { Color(it.toInt()) },
            onColorSelected = { c ->
                viewModel.updateActiveContent { type, it ->
                    if (it is AuBoxConfig) type to it.copy(contentColor = c?.toArgb()?.toLong()) else type to it
                }
            }
        )
        // The icon size range is 16 to 128, and the truncated value is written to iconSize.
        Text("Icon Size: ${config.iconSize}", style = MaterialTheme.typography.labelSmall)
        Slider(
            value = config.iconSize.toFloat(),
            onValueChange = { v ->
                viewModel.updateActiveContent { type, it ->
                    if (it is AuBoxConfig) type to it.copy(iconSize = v.toInt()) else type to it
                }
            },
            valueRange = 16f..128f,
            modifier = Modifier.semantics { contentDescription = "AU Button Icon Size Slider" }
        )
    }
}
