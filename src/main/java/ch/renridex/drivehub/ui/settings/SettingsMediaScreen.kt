/*
 * Builds the media settings page as a lazy list inside SettingsScaffold, with each item reading
 * from one uiState snapshot collected from SettingsViewModel and from a separately collected list
 * of radio countries. Editor rows hand a route string to SettingsNavigationItem together with the
 * NavController, while switches, dropdowns and the text field write back through view-model
 * setters. The screen itself keeps only the open or closed flag of its two dropdowns. Shown values
 * such as the selected country or player change only after the view model emits a new state and
 * this composable recomposes.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsMediaScreen(vm: SettingsViewModel, navController: NavController) {
    // Every item below reads this same delegated state, so one emission from the view model
    // refreshes all of the displayed settings together.
    val uiState by vm.uiState.collectAsState()

    SettingsScaffold(title = "Media", navController = navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                SettingsSectionTitle("Media Players")
                SettingsNavigationItem(
                    "Radio Station Editor",
                    "Manage internet radio streams and icons",
                    Icons.Default.Radio,
                    navController,
                    "radio_editor"
                )
                
                // Country dropdown
                val radioCountries by vm.radioCountries.collectAsState(initial = emptyList())
                // The flag is remembered inside this item's composition, so it resets to closed if
                // the lazy list disposes the item.
                val radioMenuExpanded = remember { mutableStateOf(false) }
                // This is a var only so the label can be swapped for a display name, while the
                // value stored in uiState stays the same.
                var radioCountry = uiState.radioCountry
                
                // If the current country is a code, try to show the name if loaded
                val countryName = radioCountries.find { it.first == radioCountry }?.second
                // For a loaded pair (a, b) and a stored value a, the button shows b. If nothing
                // matches, the raw stored value is shown, which also happens while radioCountries
                // still holds its initial empty list.
                if (countryName != null) radioCountry = countryName

                Row(
                    modifier = Modifier.fillMaxSize().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Active Radio List", fontWeight = FontWeight.Medium)
                        Text("Switch between country lists and My Stations", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    }
                    // The Box gives the DropdownMenu the button as its anchor, so the menu opens
                    // next to the button.
                    Box {
                        Button(
                            onClick = { radioMenuExpanded.value = true },
                            modifier = Modifier.fillMaxWidth(0.6f)
                        ) {
                            Text(radioCountry)
                        }
                        DropdownMenu(
                            expanded = radioMenuExpanded.value,
                            onDismissRequest = { radioMenuExpanded.value = false },
                            modifier = Modifier.fillMaxWidth(0.8f)
                        ) {
                            // Picking an entry stores the code half of the pair, not the name, and
                            // closes the menu. The button text only changes once the new
                            // radioCountry comes back through uiState and is mapped to its name
                            // again above.
                            radioCountries.forEach { (code, name) ->
                                DropdownMenuItem(
                                    text = { Text(name) },
                                    onClick = {
                                        vm.setRadioCountry(code)
                                        radioMenuExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
            
            item {
                SettingsNavigationItem(
                    "TV Channel Editor",
                    "Manage IPTV streams and channel icons",
                    Icons.Default.Tv,
                    navController,
                    "tv_editor"
                )
            }

            item {
                SettingsNavigationItem(
                    "Video Playlist Editor",
                    "Manage local videos and network URLs",
                    Icons.Default.Movie,
                    navController,
                    "video_editor"
                )
            }

            item {
                SettingsSectionTitle("Player")
                // The setter is passed as a method reference and becomes the switch's change
                // callback.
                SettingsSwitchItem("Autoplay Last Source", "Resume playback automatically on startup", uiState.autoplayLastSource, vm::setAutoplayLastSource)
            }
            
            item {
                // Preferred Media Player Dropdown
                val playerMenuExpanded = remember { mutableStateOf(false) }
                // The fallback label covers two cases: a null preference, and a stored package
                // that does not appear in availableMediaPlayers. In the second case the stored
                // value is kept even though the button says Auto.
                val currentPlayerName = uiState.availableMediaPlayers.find { it.first == uiState.preferredMediaPlayer }?.second ?: "Auto (Last active)"
                
                Box(modifier = Modifier.padding(top = 4.dp)) {
                    Button(
                        onClick = { playerMenuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(currentPlayerName)
                    }
                    DropdownMenu(
                        expanded = playerMenuExpanded.value,
                        onDismissRequest = { playerMenuExpanded.value = false },
                        modifier = Modifier.fillMaxWidth(0.8f)
                    ) {
                        DropdownMenuItem(
                            text = { Text("Auto (Last active)") },
                            onClick = {
                                vm.setPreferredMediaPlayer(null)
                                playerMenuExpanded.value = false
                            }
                        )
                        // Each pair is a package and a label. The label is shown with the package
                        // in small outline text below it, and the package is the value stored on
                        // selection.
                        uiState.availableMediaPlayers.forEach { (pkg, label) ->
                            DropdownMenuItem(
                                text = { 
                                    Column {
                                        Text(label)
                                        Text(pkg, color = MaterialTheme.colorScheme.outline, fontSize = 9.sp)
                                    }
                                },
                                onClick = {
                                    vm.setPreferredMediaPlayer(pkg)
                                    playerMenuExpanded.value = false
                                }
                            )
                        }
                    }
                }
            }
            
            item {
                // When no key is set (null), the field shows an empty string. Edits go straight to
                // setFanartApiKey through the method reference.
                SettingsTextField("Fanart.tv API Key", uiState.fanartApiKey ?: "", vm::setFanartApiKey)
            }
        }
    }
}
