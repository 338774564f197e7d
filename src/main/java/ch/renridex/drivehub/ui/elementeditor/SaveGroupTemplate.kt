/*
 * Saves the element being edited as a template under the given name, but only when such an element
 * exists and its type is GROUP; otherwise run does nothing.
 */
package ch.renridex.drivehub.ui.elementeditor

import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

internal class SaveGroupTemplate(
    private val vm: ElementEditorViewModel,
    private val app: DriveHubApplication,
    private val name: String
) {
    suspend fun run() {
        val editingElement = vm.getEditingElement()
        if (editingElement != null && editingElement.type == ElementType.GROUP) {
            app.container.groupTemplateRepository.saveTemplateFromGroup(name, editingElement)
        }
    }
}
