/*
 * Shows the Pro upgrade screen, which lists the paid features and offers purchase and restore
 * buttons. It reads the entitlement and billing managers from the application container and turns
 * their state flows into Compose state, so the buttons, spinners and the billing warning update as
 * those flows emit. Purchase and restore calls run in the screen's coroutine scope. Their outcomes
 * come back through the entitlement manager's purchaseResult flow, which is shown as snackbars,
 * and through its status flow. Once status reports Pro, the screen pops itself off the back stack.
 */
package ch.renridex.drivehub.entitlement.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.entitlement.billing.PurchaseResult
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpgradeScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The managers come from the application-wide container, so this screen observes and drives
    // the same instances as the rest of the app.
    val app = context.applicationContext as DriveHubApplication
    val container = app.container
    val entitlementManager = container.entitlementManager
    val billingManager = container.billingManager

    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val status by entitlementManager.status.collectAsStateWithLifecycle()
    val isPro = status.isPro
    val restoreInProgress by entitlementManager.restoreInProgress.collectAsStateWithLifecycle()
    val billingAvailable by billingManager.billingAvailable.collectAsStateWithLifecycle()
    val productDetailsLoading by billingManager.productDetailsLoading.collectAsStateWithLifecycle()

    val snackbarHostState = remember { SnackbarHostState() }

    // Collect purchase results for user feedback
    LaunchedEffect(Unit) {
        entitlementManager.purchaseResult.collect { result ->
            when (result) {
                is PurchaseResult.Success -> {
                    snackbarHostState.showSnackbar(
                        "Purchase successful! Pro features are now unlocked.",
                    )
                }
                is PurchaseResult.UserCancelled -> {
                    snackbarHostState.showSnackbar(
                        "Purchase cancelled.",
                        duration = SnackbarDuration.Short,
                    )
                }
                is PurchaseResult.Pending -> {
                    snackbarHostState.showSnackbar(
                        "Purchase is pending. We'll verify your entitlement shortly.",
                    )
                }
                is PurchaseResult.Error -> {
                    snackbarHostState.showSnackbar(
                        "Purchase failed (code ${result.responseCode}). Please try again.",
                        duration = SnackbarDuration.Short,
                    )
                }
            }
        }
    }

    // Keyed on isPro, so the effect reruns whenever the flag changes. If the user is already Pro
    // on the first composition, the screen pops immediately. Leaving the screen cancels both
    // effects, including any snackbar still on display.
    LaunchedEffect(isPro) {
        if (isPro) {
            navController.popBackStack()
        }
    }

    // Each entry is shown as a row by ProFeatureRow, in list order.
    val proFeatures = listOf(
        ProFeatureItem("Calculated Gear", "DriveHub-derived gear estimation from OBD data"),
        ProFeatureItem("Shift Indicator", "Visual shift point warnings based on RPM and profile"),
        ProFeatureItem("Driving Modes", "Economy/Normal/Sport modes with individual shift points"),
        ProFeatureItem("Advanced OBD", "Peaks, analytics, and derived vehicle values"),
        ProFeatureItem("Unlimited Profiles", "Manage multiple vehicle profiles"),
        ProFeatureItem("Unlimited Layouts", "Create more than 3 layouts"),
        ProFeatureItem("Unlimited Triggers", "More than 5 automations"),
        ProFeatureItem("Advanced Automation", "Trigger groups, cooldowns, complex conditions"),
        ProFeatureItem("CAN-Bus Integration", "Deep headunit/CAN bus vehicle integration"),
        ProFeatureItem("MQTT Sync", "Stream OBD/CAN data to Home Assistant"),
        ProFeatureItem("Remote Layout Sync", "Server-side layouts with V2 device auth"),
        ProFeatureItem("Full Plex Integration", "PIN auth, libraries, search, continue watching"),
        ProFeatureItem("Advanced Logging", "Enhanced diagnostics and external monitoring"),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("DriveHub Pro") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The price appears in this text and again in the button label below, so changing it
            // means editing both strings.
            Text(
                "Unlock all Pro features with a one-time purchase of €9,99.",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            Text(
                "Pro Features:",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))

            proFeatures.forEach { feature ->
                ProFeatureRow(feature)
            }

            Spacer(Modifier.height(24.dp))

            // Show warning if billing is not available (e.g. no Play Store)
            if (!billingAvailable) {
                Text(
                    "Google Play Billing is not available on this device. " +
                            "Pro upgrade requires Google Play.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }

            // Purchase button
            Button(
                onClick = {
                    scope.launch {
                        // Any value purchasePro returns is ignored. The user learns the outcome
                        // from the purchaseResult collector above, and a successful purchase also
                        // leaves the screen through the isPro effect.
                        entitlementManager.purchasePro(context as android.app.Activity)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !restoreInProgress && !productDetailsLoading && billingAvailable,
            ) {
                // The spinner is drawn next to the label rather than in place of it, and it shows
                // while either a restore or the product-details load is running.
                if (restoreInProgress || productDetailsLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                Text("Upgrade Now — €9,99")
            }

            Spacer(Modifier.height(8.dp))

            TextButton(
                onClick = {
                    scope.launch {
                        // Restore reports its progress through restoreInProgress, which disables
                        // this button and the purchase button until it finishes.
                        entitlementManager.restorePurchases()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !restoreInProgress,
            ) {
                if (restoreInProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                Text("Restore Purchases")
            }
        }
    }
}

@Composable
private fun ProFeatureRow(feature: ProFeatureItem) {
    // Rows fill the width and centre the check icon vertically against the two lines of text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        // The weight gives the text column all the width left after the icon and spacer, so long
        // descriptions wrap inside the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(feature.title, fontWeight = FontWeight.Medium)
            Text(
                feature.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
