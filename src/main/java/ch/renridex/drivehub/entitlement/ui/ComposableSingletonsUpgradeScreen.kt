/*
 * Holds two stored composable lambdas: an upgrade title text and a back-arrow icon.
 */
package ch.renridex.drivehub.entitlement.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val upgradeScreenTitle: @Composable () -> Unit = {
    Text("Upgrade to Pro")
}

/**
 * AutoMirrored flips the arrow in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}
