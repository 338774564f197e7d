/*
 * Renders the template at a list index as a TemplatePreviewItem whose click reports that template
 * to onTemplateSelected.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.renridex.drivehub.domain.GroupTemplate

class TemplateItemContent(
    private val items: List<GroupTemplate>,
    private val onTemplateSelected: (GroupTemplate) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val template = items[index]
        TemplatePreviewItem(
            template = template,
            onClick = { onTemplateSelected(template) },
        )
    }
}
