package ch.renridex.drivehub.ui.layouts

import android.content.Context
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel

/** Pushes a layout; if that fails and the user is not Pro, navigates to the upgrade screen. */
class PushLayoutAction(
    private val vm: LayoutManagementViewModel,
    private val context: Context,
    private val navController: NavController,
) : (Long) -> Unit {
    override fun invoke(layoutId: Long) {
        vm.pushLayout(layoutId) { result ->
            result.onFailure {
                // This cast throws if the application class is not DriveHubApplication.
                val app = context.applicationContext as DriveHubApplication
                // Entitlement is read when the failure arrives.
                val isPro = app.container.entitlementManager.status.value.isPro
                // For Pro users the failure is dropped without any navigation.
                if (!isPro) {
                    navController.navigate("upgrade")
                }
            }
        }
    }
}
