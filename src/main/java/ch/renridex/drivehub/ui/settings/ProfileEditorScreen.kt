/*
 * Shows an editor for one vehicle profile whose draft lives in ProfileEditorViewModel: the screen
 * asks the view model to load the profile, collects the draft as state, and shows nothing until a
 * draft exists. Every field writes back through updateDraft with a copied profile, so the draft is
 * the single source of each shown value. Number fields keep their typed text locally, reset only
 * when a different profile id loads, and push a value only when the text parses as a Float. The
 * save action hands popBackStack to save as a callback, and SectionTitle styles the headings.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.ui.viewmodel.ProfileEditorViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditorScreen(
    profileId: String,
    viewModel: ProfileEditorViewModel,
    navController: NavController
) {
    val vm = viewModel
    // The draft can be null until load fills it, and each new draft emitted by the view model
    // recomposes the screen.
    val state = vm.draft.collectAsState()

    // Keyed on profileId, so load runs once per id rather than on every recomposition, and again
    // if the id changes.
    LaunchedEffect(profileId) { vm.load(profileId) }

    // The effect above is launched before this early return, so loading starts even while the
    // screen is still blank.
    val profile = state.value ?: return // Wait for the draft to load

    // The back arrow pops the back stack without calling the view model, while save pops it only
    // when save invokes the callback it is given.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Vehicle Profile") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { vm.save { navController.popBackStack() } }) {
                        Icon(Icons.Filled.Save, contentDescription = "Save Profile")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The name field is fully driven by the draft: each keystroke goes through updateDraft
            // and comes back as the new profile.name.
            OutlinedTextField(
                value = profile.name,
                onValueChange = { newName -> vm.updateDraft { it.copy(name = newName) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Profile Name (e.g., My Supercar)") }
            )

            SectionTitle("Vehicle Information")
            // weight(1f) on both fields splits the row width evenly between make and model.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = profile.info.make,
                    onValueChange = { newMake -> vm.updateDraft { old -> old.copy(info = old.info.copy(make = newMake)) } },
                    modifier = Modifier.weight(1f),
                    label = { Text("Make") }
                )
                OutlinedTextField(
                    value = profile.info.model,
                    onValueChange = { newModel -> vm.updateDraft { old -> old.copy(info = old.info.copy(model = newModel)) } },
                    modifier = Modifier.weight(1f),
                    label = { Text("Model") }
                )
            }

            SectionTitle("Performance & Transmission")

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The value is shown truncated to a whole number, so 7200.9 displays as "7200".
                // Each number field keeps the text being typed and stores it once it parses.
                var maxRpmText by remember(profile.id) { mutableStateOf(profile.performance.maxRpm.toInt().toString()) }
                // Text that does not parse, such as "" or "72a", stays visible but leaves the
                // draft at its last parsed value, so clearing the field keeps the old maxRpm.
                OutlinedTextField(
                    value = maxRpmText,
                    onValueChange = { newVal ->
                        maxRpmText = newVal
                        newVal.toFloatOrNull()?.let { v -> vm.updateDraft { old ->
                            old.copy(performance = old.performance.copy(maxRpm = v))
                        } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Max RPM to track") }
                )
                // Unlike max RPM, this shows the full Float, so a ratio of 3.42 appears as "3.42".
                var finalDriveText by remember(profile.id) { mutableStateOf(profile.transmission.finalDriveRatio.toString()) }
                OutlinedTextField(
                    value = finalDriveText,
                    onValueChange = { newVal ->
                        finalDriveText = newVal
                        newVal.toFloatOrNull()?.let { v -> vm.updateDraft { old ->
                            old.copy(
                                transmission = old.transmission.copy(
                                    finalDriveRatio = v
                                )
                            )
                        } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Final Drive Ratio") }
                )
            }

            // Same pattern as the fields above: keyed on profile.id, so the typed text survives
            // draft updates and resets only for another profile.
            var tireText by remember(profile.id) { mutableStateOf(profile.performance.tireCircumference.toString()) }
            OutlinedTextField(
                value = tireText,
                onValueChange = { newVal ->
                    tireText = newVal
                    newVal.toFloatOrNull()?.let { v -> vm.updateDraft { old ->
                        old.copy(
                            performance = old.performance.copy(
                                tireCircumference = v
                            )
                        )
                    } }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tire Circumference (meters)") }
            )

            SectionTitle("Gear Ratios")
            // Dynamic list of gear ratios based on gearCount
            Text("Edit ratios to enable gear calculation.", style = MaterialTheme.typography.bodySmall)

            // Gears are numbered from 1, so with a gearCount of 5 fields are shown for keys 1 to
            // 5, and a count of zero or less shows none.
            for (i in 1..profile.transmission.gearCount) {
                // A gear with no entry in the map is shown as 0.0 until a ratio is typed for it.
                val currentRatio = profile.transmission.gearRatios[i] ?: 0.0f
                // Keying on both the profile id and the gear number gives each gear its own
                // remembered text.
                var ratioText by remember(profile.id, i) { mutableStateOf(currentRatio.toString()) }
                OutlinedTextField(
                    value = ratioText,
                    onValueChange = { newVal ->
                        ratioText = newVal
                        val newRatio = newVal.toFloatOrNull() ?: return@OutlinedTextField
                        vm.updateDraft { old ->
                            val newRatios = old.transmission.gearRatios.toMutableMap()
                            // Working on a mutable copy leaves the old map unchanged. Typing "1.5"
                            // for gear 3 adds the entry 3 to 1.5 or replaces the existing one.
                            newRatios[i] = newRatio
                            old.copy(transmission = old.transmission.copy(gearRatios = newRatios))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Gear $i") }
                )
            }
            // Adds space after the last gear field at the bottom of the scrolling column.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Heading used between the groups of fields, with top padding to separate it from the field above.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium
    )
}
