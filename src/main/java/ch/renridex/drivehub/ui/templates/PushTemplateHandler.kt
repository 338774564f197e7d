/*
 * A callback that pushes a template by id and gives the view model a fresh upgrade-redirect
 * handler for the push result.
 */
package ch.renridex.drivehub.ui.templates

import android.content.Context

import androidx.navigation.NavController

import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

internal class PushTemplateHandler(
    private val viewModel: GroupTemplateManagementViewModel,
    private val context: Context,
    private val navController: NavController,
) : (String) -> Unit {
    override fun invoke(templateId: String) {
        viewModel.pushTemplate(templateId, UpgradeRedirectHandler(context, navController))
    }
}
