/*
 * Wraps one template so that calling it asks the view model to delete that template by its id.
 */
package ch.renridex.drivehub.ui.templates

import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel

internal class DeleteTemplateHandler(
    private val viewModel: GroupTemplateManagementViewModel,
    private val template: GroupTemplate,
) : () -> Unit {
    override fun invoke() = viewModel.delete(template.id)
}
