/*
 * Keeps reusable composable lambdas for the root Settings screen: lazy-list item content for the
 * title, the version line and the trailing spacer, plus one button label. The three with a
 * LazyItemScope receiver go inside a lazy list's item blocks. The RowScope label fits a button's
 * content slot.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared list items and button labels for the root Settings screen.
 */
internal object ComposableSingletonsSettingsRootScreen {
    val settingsTitle: @Composable (LazyItemScope.() -> Unit) = { SettingsSectionTitle(title = "Settings") }

    val pushSettingsButtonText: @Composable (RowScope.() -> Unit) = { Text("Push Settings to Car") }

    /**
     * The 8 dp spacer comes before the text, so it separates the version line from the item above
     * it.
     */
    val versionText: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "DriveHub Version master",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }

    /**
     * Leaves 32 dp of empty space, so the last item does not sit against the list's bottom edge.
     */
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(32.dp)) }
}
