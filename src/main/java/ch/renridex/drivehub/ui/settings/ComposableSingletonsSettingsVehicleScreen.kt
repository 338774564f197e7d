/*
 * Provides reusable composable lambdas for the vehicle settings list: headings for the paired and
 * discovered adapter sections, an empty-state message for paired devices, and a wrapper around
 * CanbusStatusCard. Each takes a LazyItemScope receiver, so it serves as item content inside a
 * lazy list.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared list items for the vehicle settings screen.
 */
internal object ComposableSingletonsSettingsVehicleScreen {
    /**
     * The 4 dp spacer after the heading separates it from the device rows that follow.
     */
    val pairedAdaptersTitle: @Composable (LazyItemScope.() -> Unit) = {
        Text("Paired Adapters", style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(4.dp))
    }

    /**
     * Uses the small body style and outline color, so the empty state looks quieter than the
     * headings.
     */
    val noPairedDevicesText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No paired devices found.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }

    val discoveredTitle: @Composable (LazyItemScope.() -> Unit) = {
        Text("Discovered", style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(4.dp))
    }

    /**
     * Calls CanbusStatusCard with no arguments, so the card can be passed directly as an item.
     */
    val canbusStatusCard: @Composable (LazyItemScope.() -> Unit) = { CanbusStatusCard() }
}
