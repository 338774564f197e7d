/*
 * Shows a modal dialog that invites the user to upgrade to unlock a named feature. The caller
 * supplies the feature text and both callbacks, and decides what upgrading or dismissing actually
 * does.
 */
package ch.renridex.drivehub.entitlement.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.renridex.drivehub.R

@Composable
fun UpgradePrompt(
    featureName: String,
    featureDescription: String,
    onUpgradeClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls the same onDismiss as the "not now" button, so the
    // caller handles a single dismissal path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onUpgradeClick) {
                Text(stringResource(R.string.upgrade_prompt_upgrade))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.upgrade_prompt_not_now))
            }
        },
        title = { Text("Pro Feature: $featureName") },
        text = { Text(featureDescription) }
    )
}
