/*
 * Holds two stored composable lambdas with RowScope receivers, which render plain text labels: one
 * to upgrade and one to decline.
 */
package ch.renridex.drivehub.entitlement.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val upgradeButtonText: @Composable RowScope.() -> Unit = {
    Text("Upgrade to Pro (\u20ac9,99)")
}

internal val maybeLaterText: @Composable RowScope.() -> Unit = {
    Text("Maybe Later")
}
