/*
 * Binds one template so that calling it with a new name asks the view model to rename that
 * template.
 */
package ch.renridex.drivehub.ui.templates

import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

internal class RenameTemplateHandler(
    private val viewModel: GroupTemplateManagementViewModel,
    private val template: GroupTemplate,
) : (String) -> Unit {
    override fun invoke(newName: String) = viewModel.rename(template.id, newName)
}
