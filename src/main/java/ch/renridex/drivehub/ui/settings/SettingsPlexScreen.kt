/*
 * Renders the Plex settings page. Non-Pro users get only an upgrade prompt. Pro users get a
 * PlexViewModel built from the application container's repositories. The screen collects that
 * model's auth state, server URL and URL warning flows, and shows a server URL field plus an
 * authentication section that changes with the auth state. Field edits go to updateServerUrl, and
 * the buttons call startLinking or signOut. The view model's flows then drive each recomposition.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.entitlement.ui.ProGatedItem
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsPlexScreen(
    vm: SettingsViewModel,
    navController: NavController,
) {
    // Collecting uiState as state means a change in isPro recomposes this screen and switches
    // between the gate and the full page.
    val uiState by vm.uiState.collectAsState()

    // Returning early here means non-Pro users never reach the code below, so no PlexViewModel is
    // created and none of its flows are collected for them.
    if (!uiState.isPro) {
        ProGatedItem(
            title = "Plex",
            subtitle = "Server, libraries and playback (Pro feature)",
            navController = navController,
            route = "upgrade",
        )
        return
    }

    val context = androidx.compose.ui.platform.LocalContext.current
    // The cast requires the application class to be DriveHubApplication, otherwise it throws
    // ClassCastException.
    val app = context.applicationContext as ch.renridex.drivehub.DriveHubApplication
    // remember keeps one PlexViewModel for as long as this call stays in the composition. Leaving
    // the screen and coming back builds a new instance.
    val plexVm = remember {
        ch.renridex.drivehub.media.plex.PlexViewModel(
            app.container.plexRepository,
            app.container.settingsRepository,
        )
    }

    // Each of these three flows is collected separately, so any emission recomposes only the parts
    // that read it.
    val authState by plexVm.authState.collectAsState()
    val plexServerUrl by plexVm.serverUrl.collectAsState()
    val plexServerUrlWarning by plexVm.serverUrlWarning.collectAsState()

    SettingsScaffold(title = "Plex", navController = navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                SettingsSectionTitle("Connection")
                // A null URL is shown as an empty field. Every keystroke is passed straight to
                // updateServerUrl, and the field shows whatever serverUrl emits in return.
                SettingsTextField(
                    label = "Server URL",
                    value = plexServerUrl ?: "",
                    onValueChange = { plexVm.updateServerUrl(it) },
                    supportingText = {
                        plexServerUrlWarning?.let {
                            // Supporting text appears only while the warning is non-null. It is
                            // shown in orange so it stands apart from the error color used in the
                            // auth section.
                            Text(text = it, color = androidx.compose.ui.graphics.Color(0xFFFF6D00))
                        }
                    },
                )
            }

            item {
                SettingsSectionTitle("Authentication")
                // Binding authState to state lets the branches read state.code and state.message
                // through smart casts.
                when (val state = authState) {
                    is ch.renridex.drivehub.media.plex.PlexAuthState.Unauthenticated -> {
                        // This button starts the same linking flow as the Retry button in the
                        // error branch.
                        Button(
                            onClick = { plexVm.startLinking() },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Link Plex Account")
                        }
                    }
                    is ch.renridex.drivehub.media.plex.PlexAuthState.Linking -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("Go to plex.tv/link and enter code:", textAlign = TextAlign.Center)
                            // The linking code is drawn large so the user can copy it to the link
                            // page named above.
                            Text(state.code, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = androidx.compose.ui.graphics.Color(0xFFE5A00D), modifier = Modifier.padding(vertical = 8.dp))
                            // The spinner only shows that linking is in progress. Nothing in this
                            // screen polls, so leaving this branch depends on the view model
                            // changing authState.
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.height(8.dp))
                            // Cancelling a pending link calls signOut, the same call as the Sign
                            // Out button.
                            TextButton(onClick = { plexVm.signOut() }) { Text("Cancel") }
                        }
                    }
                    is ch.renridex.drivehub.media.plex.PlexAuthState.Authenticated -> {
                        Row(
                            modifier = Modifier.fillMaxWidth().background(androidx.compose.ui.graphics.Color(0xFF4CAF50).copy(alpha = 0.1f), RoundedCornerShape(8.dp)).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = androidx.compose.ui.graphics.Color(0xFF4CAF50))
                            Spacer(Modifier.width(8.dp))
                            Text("Authenticated", color = androidx.compose.ui.graphics.Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
                            // The weighted spacer takes up the leftover width, which pushes the
                            // Sign Out button to the end of the row.
                            Spacer(Modifier.weight(1f))
                            TextButton(onClick = { plexVm.signOut() }) { Text("Sign Out") }
                        }
                    }
                    is ch.renridex.drivehub.media.plex.PlexAuthState.Error -> {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            // The view model's message is inserted into the error text as is.
                            Text("Error: ${state.message}", color = MaterialTheme.colorScheme.error)
                            // Retry calls startLinking again, so recovering from an error starts a
                            // new linking attempt rather than resuming the old one.
                            Button(onClick = { plexVm.startLinking() }) { Text("Retry") }
                        }
                    }
                }
            }
        }
    }
}
