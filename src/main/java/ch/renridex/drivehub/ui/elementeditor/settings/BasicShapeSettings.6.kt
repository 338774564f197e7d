/*
 * Extension helpers that rewrite one field of the active element's configuration through
 * updateActiveContent, plus small RowScope composables that draw label text at the default size,
 * 11 sp or 9 sp. Each update helper copies the config the caller passes in, not the one
 * updateActiveContent hands to the lambda. It keeps the element type unchanged and returns any
 * subtype it does not handle as is. One setting can land on a different property per subtype, as
 * AssistantButton maps the enabled flag and label size onto showIcon and diameter.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import java.util.Locale

// Helpers that update the active element's icon and label settings through the
// view model, and the label text drawn inside the icon-with-label settings buttons.

internal fun ElementEditorViewModel.updateIconSize(config: ElementConfig, iconSize: Float) {
    // Only SettingsButton and AppDrawerButton take an icon size here, so an AssistantButton passes
    // through unchanged. toInt truncates toward zero, so a slider value of 24.9 is stored as 24.
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(iconSize = iconSize.toInt())
            is ElementConfig.AppDrawerButton -> config.copy(iconSize = iconSize.toInt())
            else -> config
        })
    }
}

internal fun ElementEditorViewModel.updateEnabled(config: ElementConfig, enabled: Boolean) {
    // For AssistantButton the flag switches the icon on or off rather than the label.
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(showLabel = enabled)
            is ElementConfig.AppDrawerButton -> config.copy(showLabel = enabled)
            is ElementConfig.AssistantButton -> config.copy(showIcon = enabled)
            else -> config
        })
    }
}

internal fun ElementEditorViewModel.updateLabelSize(config: ElementConfig, labelSize: Float) {
    // For AssistantButton the value sets diameter instead of a label size. Each branch truncates,
    // so 18.6 becomes 18.
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(labelSize = labelSize.toInt())
            is ElementConfig.AppDrawerButton -> config.copy(labelSize = labelSize.toInt())
            is ElementConfig.AssistantButton -> config.copy(diameter = labelSize.toInt())
            else -> config
        })
    }
}

internal fun ElementEditorViewModel.updateLabel(config: ElementConfig, newLabel: String) {
    // The text is stored exactly as given, including an empty string, since nothing here trims or
    // checks it.
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(primaryLabel = newLabel)
            is ElementConfig.AppDrawerButton -> config.copy(primaryLabel = newLabel)
            is ElementConfig.AssistantButton -> config.copy(primaryLabel = newLabel)
            else -> config
        })
    }
}

@Composable
internal fun RowScope.labelDefault(text: String) {
    Text(text = text)
}

// "DEFAULT" clears the stored value; any other option is stored in lower case.
internal fun ElementEditorViewModel.updateLabelLowercase(config: ElementConfig, labelStyle: String) {
    // The match on DEFAULT is case-sensitive, so the input default is stored as the text default
    // rather than cleared. Locale.ROOT keeps lowercasing the same whatever the device language, so
    // Bold becomes bold everywhere.
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(
                labelStyle = if (labelStyle == "DEFAULT") null else labelStyle.lowercase(Locale.ROOT)
            )
            is ElementConfig.AppDrawerButton -> config.copy(
                labelStyle = if (labelStyle == "DEFAULT") null else labelStyle.lowercase(Locale.ROOT)
            )
            is ElementConfig.AssistantButton -> config.copy(
                labelStyle = if (labelStyle == "DEFAULT") null else labelStyle.lowercase(Locale.ROOT)
            )
            else -> config
        })
    }
}

@Composable
internal fun RowScope.labelSp11(text: String) {
    Text(text = text, fontSize = 11.sp)
}

internal fun ElementEditorViewModel.updateDescription(config: ElementConfig, newText: String) {
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(description = newText)
            is ElementConfig.AppDrawerButton -> config.copy(description = newText)
            is ElementConfig.AssistantButton -> config.copy(description = newText)
            else -> config
        })
    }
}

@Composable
internal fun RowScope.labelSp9(text: String) {
    Text(text = text, fontSize = 9.sp)
}

internal fun ElementEditorViewModel.updateTitle(config: ElementConfig, newTitle: String) {
    updateActiveContent { type: ElementType, _: ElementConfig ->
        type to (when (config) {
            is ElementConfig.SettingsButton -> config.copy(title = newTitle)
            is ElementConfig.AppDrawerButton -> config.copy(title = newTitle)
            is ElementConfig.AssistantButton -> config.copy(title = newTitle)
            else -> config
        })
    }
}

@Composable
internal fun RowScope.labelPlain(text: String) {
    Text(text = text)
}
