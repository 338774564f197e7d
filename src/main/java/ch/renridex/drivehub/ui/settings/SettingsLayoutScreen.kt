/*
 * Builds the layout and display settings screen as a lazily composed list of rows, each reading
 * one field of the view model's UI state and writing changes back through the matching setter.
 * Because the state is collected as Compose state, every emission recomposes the list, so rows
 * that depend on other settings (edit button position and offsets, system versus custom wallpaper
 * options) appear or vanish as those values change. An image picker registered once hands the
 * chosen URI to the view model and turns the system wallpaper switch off. Turning that switch on
 * clears the custom image, so from this screen only one wallpaper source is active at a time.
 */
package ch.renridex.drivehub.ui.settings

import android.app.WallpaperManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.SettingsViewModel

/**
 * The same navController drives the scaffold's back navigation and the route-based edit mode row.
 */
@Composable
fun SettingsLayoutScreen(
    vm: SettingsViewModel,
    navController: NavController
) {
    // Each new state value recomposes the whole screen, so the lambdas below always read the
    // latest settings when they run.
    val state by vm.uiState.collectAsState()
    // Captured here because the picker callback and the wallpaper click handlers run outside
    // composition and need a Context for the content resolver and for starting activities.
    val context = LocalContext.current
    
    // GetContent delivers a null URI when the user backs out of the picker, so a cancelled pick
    // leaves both wallpaper settings unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Asking for persistable read access lets the stored URI be opened again after a
            // restart. The provider may refuse, which throws; the error is ignored and the URI is
            // stored either way.
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri, 
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) { }
            // The URI is kept as a string, and the system wallpaper switch is turned off so the
            // custom image branch below stays the one shown.
            vm.setCustomWallpaperUri(uri.toString())
            vm.setShowWallpaper(false)
        }
    }
    
    // The scaffold's padding is applied to the list so the first rows are not drawn under its top
    // bar.
    SettingsScaffold("Layout & Display", navController) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The section title shares an item with the first switch, so the two always scroll as
            // one unit.
            item {
                SettingsSectionTitle("Display")
                SettingsSwitchItem(
                    title = "Remote Mode",
                    subtitle = "Simulate Head Unit aspect ratio (Virtual Canvas)",
                    checked = state.remoteMode,
                    onCheckedChange = { vm.setRemoteMode(it) }
                )
            }
            
            item {
                // The option strings go to setLightMode exactly as written, so they must match the
                // values the view model keeps in lightMode.
                SettingsSelectItem(
                    title = "Theme",
                    subtitle = "Select the app's light/dark theme",
                    options = listOf("AUTO", "DAY", "NIGHT"),
                    selectedOption = state.lightMode,
                    onOptionSelected = { vm.setLightMode(it) }
                )
            }

            item {
                SettingsSwitchItem(
                    title = "Snap to Grid",
                    subtitle = "Align elements automatically when moving",
                    checked = state.snapToGrid,
                    onCheckedChange = { vm.setSnapToGrid(it) }
                )
            }
            
            item {
                SettingsSwitchItem(
                    title = "Immersive Mode",
                    subtitle = "Hide system status bars",
                    checked = state.immersiveStatus,
                    onCheckedChange = { vm.setImmersiveStatus(it) }
                )
            }

            // The scale is shown as a whole percentage, truncated rather than rounded: 0.75 gives
            // 75% and 1.234 gives 123%.
            item {
                SettingsSliderItem(
                    title = "Editor Toolbar Scale",
                    subtitle = "Adjust size of the layout editing menu",
                    value = state.editorToolbarScale,
                    onValueChange = { vm.setEditorToolbarScale(it) },
                    valueRange = 0.5f..1.5f,
                    valueText = "${(state.editorToolbarScale * 100).toInt()}%"
                )
            }

            item {
                SettingsSwitchItem(
                    title = "Hide Edit Layout Button",
                    subtitle = "Hide the floating Edit Layout button when a Settings button element is present on the layout",
                    checked = state.hideEditButton,
                    onCheckedChange = { vm.setHideEditButton(it) }
                )
            }

            // The chosen string is handed straight to setEditorHandleMode, and the subtitle
            // describes what each of the three modes does.
            item {
                SettingsSelectItem(
                    title = "Editor Resize Handles",
                    subtitle = "Auto hides on small screens; On always shows; Off hides handles",
                    options = listOf("AUTO", "ON", "OFF"),
                    selectedOption = state.editorHandleMode,
                    onOptionSelected = { vm.setEditorHandleMode(it) }
                )
            }

            item {
                SettingsNavigationItem(
                    title = "Enter Edit Mode",
                    subtitle = "Open the launcher in layout editor mode",
                    icon = Icons.Default.Edit,
                    navController = navController,
                    route = "launcher_edit"
                )
            }

            // The position and offset rows exist only while the floating button is visible, so
            // switching on Hide Edit Layout Button removes these two items from the list.
            if (!state.hideEditButton) {
                item {
                    SettingsSelectItem(
                        title = "Edit Button Position",
                        subtitle = "Where the Edit Layout button appears on screen",
                        options = listOf("TOP_START", "TOP_END", "BOTTOM_START", "BOTTOM_END"),
                        selectedOption = state.editButtonPosition,
                        onOptionSelected = { vm.setEditButtonPosition(it) }
                    )
                }
                item {
                    Text(
                        "Edit Button Offset",
                        style = MaterialTheme.typography.titleSmall
                    )
                    // setEditButtonPadding always takes both axes, so each slider passes its own
                    // truncated value together with the other axis read from current state.
                    // Dragging to 12.9 stores 12 and keeps the vertical value as it was.
                    SettingsSliderItem(
                        title = "Horizontal Padding",
                        subtitle = null,
                        value = state.editButtonPaddingH.toFloat(),
                        onValueChange = { vm.setEditButtonPadding(it.toInt(), state.editButtonPaddingV) },
                        valueRange = 0f..64f,
                        valueText = "${state.editButtonPaddingH}dp"
                    )
                    // Mirrors the horizontal slider with the axes swapped, using the same 0 to 64
                    // dp range.
                    SettingsSliderItem(
                        title = "Vertical Padding",
                        subtitle = null,
                        value = state.editButtonPaddingV.toFloat(),
                        onValueChange = { vm.setEditButtonPadding(state.editButtonPaddingH, it.toInt()) },
                        valueRange = 0f..64f,
                        valueText = "${state.editButtonPaddingV}dp"
                    )
                }
            }

            // Turning the switch on also clears any custom image. Turning it off leaves the URI
            // null, so the custom branch then offers to pick an image.
            item {
                SettingsSectionTitle("Wallpaper")
                SettingsSwitchItem(
                    title = "Show System Wallpaper",
                    subtitle = "Make launcher background transparent to show wallpaper",
                    checked = state.showWallpaper,
                    onCheckedChange = { 
                        vm.setShowWallpaper(it)
                        if (it) vm.setCustomWallpaperUri(null)
                    }
                )
            }

            // This branch decides whether system wallpaper choosers or the custom image controls
            // are composed, and never both.
            if (state.showWallpaper) {
                item {
                    SettingsNavigationItem(
                        title = "Select System Wallpaper",
                        subtitle = "Select a static system wallpaper",
                        icon = Icons.Default.Wallpaper,
                        onClick = {
                             try {
                                // Wrapped in a chooser so the user picks which wallpaper app to
                                // open. If starting the activity throws, the tap simply does
                                // nothing.
                                context.startActivity(Intent.createChooser(
                                    Intent(Intent.ACTION_SET_WALLPAPER),
                                    "Select Wallpaper"
                                ))
                            } catch (e: Exception) { }
                        }
                    )
                }

                item {
                    SettingsNavigationItem(
                        title = "Select Live Wallpaper",
                        subtitle = "Select an animated background",
                        icon = Icons.Default.Animation,
                        onClick = {
                            try {
                                // The returned manager is not used. If the live wallpaper chooser
                                // cannot be started, the generic wallpaper chooser is tried next,
                                // and a second failure is ignored.
                                WallpaperManager.getInstance(context)
                                context.startActivity(Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"))
                            } catch (e: Exception) {
                                // Fallback to generic set wallpaper
                                try {
                                    context.startActivity(Intent.createChooser(
                                        Intent(Intent.ACTION_SET_WALLPAPER),
                                        "Select Wallpaper"
                                    ))
                                } catch (e2: Exception) { }
                            }
                        }
                    )
                }
            } else { // Custom Image
                // Opens the picker filtered to image MIME types; the result goes through the
                // launcher callback above, which also switches the system wallpaper off.
                item {
                    SettingsNavigationItem(
                        title = "Custom Wallpaper Image",
                        subtitle = if (state.customWallpaperUri != null) "Custom image is active" else "Select an image from gallery",
                        icon = Icons.Default.Image,
                        onClick = {
                            launcher.launch("image/*")
                        }
                    )
                }
                
                // Removing the image only clears the URI and leaves system wallpaper off, so the
                // list stays on this branch and shows the pick-an-image prompt again.
                if (state.customWallpaperUri != null) {
                    item {
                        Button(
                            onClick = { vm.setCustomWallpaperUri(null) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("Remove Custom Wallpaper")
                        }
                    }
                }
            }
        }
    }
}
