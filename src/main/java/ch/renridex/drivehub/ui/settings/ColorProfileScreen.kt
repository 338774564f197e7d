/*
 * Shows the color profiles from the view model's allProfiles flow as a list, with toolbar actions
 * to pull profiles from a server, push them to the car, and open the editor for a new profile.
 * Each profile is drawn by ProfileItem. The screen marks a profile as built-in when its id matches
 * an entry in ColorProfile.builtIn, and it passes null delete, upload and publish callbacks for
 * those rows so their buttons are not drawn. Server sync, upload and publish results all write one
 * syncMessage state above the list, so the latest outcome replaces any earlier one.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.ui.navigation.Routes
import ch.renridex.drivehub.ui.viewmodel.ColorProfileViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorProfileScreen(
    vm: ColorProfileViewModel,
    navController: NavController
) {
    // collectAsState is called with no initial value, which requires allProfiles to be a
    // StateFlow. Its current value is shown on first composition, and every later emission
    // recomposes the list.
    val profiles by vm.allProfiles.collectAsState()
    // A null value hides the message line. Because this uses remember rather than
    // rememberSaveable, the message is lost on a configuration change.
    var syncMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Colors", fontWeight = FontWeight.Black) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = { vm.syncFromServer { success -> syncMessage = if (success) "Sync successful" else "Sync failed" } }) { Icon(Icons.Default.CloudSync, "Sync from Server") }
                    IconButton(onClick = vm::pushColorProfilesToCar) { Icon(Icons.Default.Sync, "Sync to Car") }
                    IconButton(onClick = { navController.navigate(Routes.colorProfileEditor("new")) }) { Icon(Icons.Default.Add, "Add") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The color is chosen by substring: "Sync failed", "Upload failed: ..." and "Publish
            // failed: ..." all contain "failed" and use the error color. The three success texts
            // do not, so they use the primary color.
            syncMessage?.let {
                Text(
                    text = it, 
                    modifier = Modifier.padding(16.dp), 
                    color = if (it.contains("failed")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Built-in status is recomputed by a linear scan of ColorProfile.builtIn for every
                // row on each composition.
                items(profiles) { profile ->
                    val isBuiltIn = ColorProfile.builtIn.any { it.id == profile.id }
                    // For a built-in row, all three optional callbacks are null. ProfileItem reads
                    // that null onDelete to show an Add icon instead of Edit.
                    ProfileItem(
                        profile = profile,
                        onClick = { 
                            // Built-in profiles are read-only, so editing one works on a copy
                            val targetId = if (isBuiltIn) vm.duplicate(profile) else profile.id
                            navController.navigate(Routes.colorProfileEditor(targetId)) 
                        },
                        onDelete = if (isBuiltIn) null else ({ vm.delete(profile.id) }),
                        onUpload = if (isBuiltIn) null else ({
                            // The callback gets a Result. Only the matching onSuccess or onFailure
                            // branch runs, and a failure's exception message is appended to the
                            // text.
                            vm.uploadProfile(profile) { result ->
                                result.onSuccess { syncMessage = "Upload successful" }
                                result.onFailure { syncMessage = "Upload failed: ${it.message}" }
                            }
                        }),
                        onPublish = if (isBuiltIn) null else ({
                            // Publishing passes only the profile name, while upload passes the
                            // whole profile.
                            vm.publishProfile(profile.name) { result ->
                                result.onSuccess { syncMessage = "Publish successful" }
                                result.onFailure { syncMessage = "Publish failed: ${it.message}" }
                            }
                        })
                    )
                }
                // The trailing spacer keeps the last card from sitting flush against the bottom
                // edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Each null callback hides its button. A null onDelete also swaps the edit icon for Add, so this
 * one parameter also marks the row as built-in.
 */
@Composable private fun ProfileItem(profile: ColorProfile, onClick: () -> Unit, onDelete: (() -> Unit)?, onUpload: (() -> Unit)?, onPublish: (() -> Unit)?) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // needleColor goes through the Color constructor and tints the palette icon as a small
            // preview of the profile.
            Icon(
                Icons.Default.Palette,
                null,
                tint = Color(profile.needleColor),
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the name column take the leftover width, which pushes the action
            // buttons to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(profile.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // This label repeats the built-in id check on its own, separately from which
                // callbacks the caller passed.
                if (ColorProfile.builtIn.any { it.id == profile.id }) {
                    Text("Read-only Built-in", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                }
            }
            if (onUpload != null) {
                IconButton(onClick = onUpload) { Icon(Icons.Default.CloudUpload, "Upload") }
            }
            if (onPublish != null) {
                IconButton(onClick = onPublish) { Icon(Icons.Default.Public, "Publish") }
            }
            // Profiles that cannot be deleted are built-in and get duplicated instead of edited
            IconButton(onClick = onClick) {
                // The content description stays "Edit" even when the Add icon is shown. Both icons
                // call the same onClick as tapping the card.
                Icon(
                    if (onDelete == null) Icons.Default.Add else Icons.Default.Edit,
                    "Edit",
                )
            }
            // Delete is drawn last and in the error color. It only appears for rows the caller
            // gave a delete callback.
            if (onDelete != null) {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete", tint = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
