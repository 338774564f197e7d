/*
 * Shows the Server settings page, rendering either layout-server registration controls wired to
 * view-model actions or a Pro-gated entry that routes to the upgrade screen, depending on the
 * current UI state.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.entitlement.ui.ProGatedItem
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsServerScreen(vm: SettingsViewModel, navController: NavController) {
    // Collecting the state flow as Compose state recomposes the screen on each emission, so a
    // change to isPro swaps the shown item in place.
    val state by vm.uiState.collectAsState()
    SettingsScaffold(title = "Server", navController = navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The list holds a single item and mainly supplies padding and spacing.
            item {
                if (state.isPro) {
                    // Actions are view-model method references, so register, clear and URL changes
                    // reach the view model directly and come back through uiState.
                    LayoutServerRegistration(
                        state = state,
                        onRegister = vm::registerLayoutDevice,
                        onClear = vm::clearLayoutDeviceRegistration,
                        onSetUrl = vm::setLayoutServerUrl,
                    )
                } else {
                    // Non-Pro users see a gated item that links to the upgrade route
                    ProGatedItem(
                        title = "Remote Server Access",
                        subtitle = "Server-side layouts with V2 device auth (Pro feature)",
                        navController = navController,
                        route = "upgrade",
                    )
                }
            }
        }
    }
}
