/*
 * Renders the element type at a list index as a TypePreviewItem that is marked selected when it
 * equals selectedType, and passes the widget host holder and view model through unchanged.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import ch.renridex.drivehub.widget.WidgetHostHolder

class TypeItemContent(
    private val items: List<ElementType>,
    private val selectedType: ElementType?,
    private val onTypeSelected: (ElementType) -> Unit,
    private val widgetHostHolder: WidgetHostHolder,
    private val vm: ElementEditorViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val type = items[index]
        TypePreviewItem(
            type = type,
            selected = selectedType == type,
            onClick = { onTypeSelected(type) },
            widgetHostHolder = widgetHostHolder,
            vm = vm,
        )
    }
}
