/*
 * Handles a push result by sending non-Pro users to the "upgrade" route, but only when the
 * operation failed.
 */
package ch.renridex.drivehub.ui.templates

import android.content.Context

import androidx.navigation.NavController

import ch.renridex.drivehub.DriveHubApplication

internal class UpgradeRedirectHandler(
    private val context: Context,
    private val navController: NavController,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        if (result.isFailure) {
            // If the application object is not a DriveHubApplication, this cast throws a
            // ClassCastException.
            val app = context.applicationContext as DriveHubApplication
            if (!app.container.entitlementManager.status.value.isPro) {
                navController.navigate("upgrade")
            }
        }
    }
}
