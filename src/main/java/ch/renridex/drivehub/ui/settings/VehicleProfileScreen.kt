/*
 * Shows the vehicle profiles with the active one selected and hands each action to the view model,
 * whose results come back through callbacks. The profile list and the active id are collected
 * flows, while the status line and the profile waiting to be deleted are local state. Every
 * failing callback goes through onFailure, which either opens the upgrade screen or writes the
 * status line. Deletion takes two steps: the trash button only stores the profile, and the dialog
 * drawn after the scaffold calls deleteProfile once it is confirmed.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.obd.model.VehicleProfile
import ch.renridex.drivehub.ui.navigation.Routes
import ch.renridex.drivehub.ui.viewmodel.VehicleProfileViewModel

/**
 * Lists the vehicle profiles; tapping one makes it active. "Add" copies the active profile (free
 * users may keep one custom profile) and opens the copy in the editor. Built-ins can be neither
 * edited nor deleted, upload and publish need Pro.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleProfileScreen(vm: VehicleProfileViewModel, navController: NavController) {
    val profiles by vm.allProfiles.collectAsState()
    val activeId by vm.activeProfileId.collectAsState()
    // A single message slot: each new result replaces the previous text, which stays until the
    // next result.
    var message by remember { mutableStateOf<String?>(null) }
    // Non-null means the confirm dialog is showing for this profile.
    var toDelete by remember { mutableStateOf<VehicleProfile?>(null) }

    // Pro and quota failures lead to the upgrade screen; other failures are shown.
    val onFailure: (String, Throwable) -> Unit = { what, e ->
        if (e is ProRequiredException || e is QuotaExceededException) navController.navigate(Routes.Upgrade)
        else message = "$what failed: ${e.message}"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsVehicleProfileScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = ComposableSingletonsVehicleProfileScreen.backIcon)
                },
                actions = {
                    IconButton(
                        onClick = { vm.syncFromServer { ok -> message = if (ok) "Sync successful" else "Sync failed" } },
                        content = ComposableSingletonsVehicleProfileScreen.syncFromServerIcon
                    )
                    IconButton(
                        onClick = {
                            val source = profiles.firstOrNull { it.id == activeId } ?: VehicleProfile.genericDefault
                            vm.duplicateProfile(source) { result ->
                                result.onSuccess { navController.navigate(Routes.profileEditor(it)) }
                                // The copied source is the profile matching activeId, or
                                // genericDefault when none matches. On success the result's value
                                // becomes the editor route argument; on failure nothing is opened.
                                result.onFailure { onFailure("Add", it) }
                            }
                        },
                        content = ComposableSingletonsVehicleProfileScreen.addProfileIcon
                    )
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The colour is picked from the text itself: any message containing "failed", e.g.
            // "Sync failed" or "Upload failed: timeout", uses the error colour, while "Sync
            // successful" uses primary.
            message?.let {
                Text(
                    it,
                    Modifier.padding(16.dp),
                    color = if (it.contains("failed")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by profile id, so they keep their state when the list reorders;
                // LazyColumn requires these keys to be unique.
                items(profiles, key = { it.id }) { profile ->
                    val builtIn = VehicleProfile.builtIn.any { it.id == profile.id }
                    // A profile counts as built-in by id membership in VehicleProfile.builtIn, so
                    // any profile carrying a built-in id gets the built-in treatment. Both the row
                    // and its radio button select the profile.
                    ListItem(
                        modifier = Modifier.clickable { vm.selectProfile(profile.id) },
                        leadingContent = {
                            RadioButton(selected = profile.id == activeId, onClick = { vm.selectProfile(profile.id) })
                        },
                        headlineContent = { Text(profile.name) },
                        supportingContent = { if (builtIn) Text("Built-in") },
                        trailingContent = {
                            if (!builtIn) {
                                // The action buttons exist only for profiles that are not
                                // built-in, so built-ins can only be selected.
                                Row {
                                    IconButton(
                                        onClick = {
                                            vm.uploadProfile(profile) { r ->
                                                r.onSuccess { message = "Upload successful" }
                                                // A Pro or quota failure here opens the upgrade
                                                // screen, like every other action.
                                                r.onFailure { onFailure("Upload", it) }
                                            }
                                        },
                                        content = ComposableSingletonsVehicleProfileScreen.uploadIcon
                                    )
                                    IconButton(
                                        onClick = {
                                            vm.publishProfile(profile.name) { r ->
                                                r.onSuccess { message = "Publish successful" }
                                                // Publishing passes only the profile name, whereas
                                                // upload passes the whole profile.
                                                r.onFailure { onFailure("Publish", it) }
                                            }
                                        },
                                        content = ComposableSingletonsVehicleProfileScreen.publishIcon
                                    )
                                    IconButton(
                                        onClick = { navController.navigate(Routes.profileEditor(profile.id)) },
                                        content = ComposableSingletonsVehicleProfileScreen.editIcon
                                    )
                                    // Only marks the profile; nothing is deleted until the dialog
                                    // is confirmed.
                                    IconButton(onClick = { toDelete = profile }, content = ComposableSingletonsVehicleProfileScreen.deleteIcon)
                                }
                            }
                        }
                    )
                    HorizontalDivider()
                }
                // One extra item is placed after all profile rows.
                item(content = ComposableSingletonsVehicleProfileScreen.bottomSpacer)
            }
        }
    }

    // The dialog is drawn outside the scaffold and shows while toDelete is set. Confirm deletes by
    // id and then clears it; dismiss and Cancel only clear it.
    toDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete Profile") },
            text = { Text("Delete \"${profile.name}\"?") },
            confirmButton = {
                TextButton(onClick = { vm.deleteProfile(profile.id); toDelete = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } }
        )
    }
}
