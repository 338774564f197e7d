/*
 * Each pair of functions edits one rectangle setting: the update function hands the view model a
 * lambda, and the builder it calls returns the element type unchanged, paired with a copy of the
 * given rectangle that carries the new value. The copy is made from the rectangle passed in, not
 * from the `current` config the view model supplies, so all other fields come from that passed-in
 * rectangle.
 */
package ch.renridex.drivehub.ui.elementeditor.settings

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel

// Helper functions that update the active element's rectangle settings when the user
// changes a flag or size.
private fun updateRectangleFilled(
    model: ElementEditorViewModel,
    rectangle: ElementConfig.Rectangle,
    filled: Boolean
) {
    model.updateActiveContent { elementType, current -> rectangleWithFilled(rectangle, filled, elementType, current) }
}

private fun rectangleWithFilled(
    rectangle: ElementConfig.Rectangle,
    filled: Boolean,
    elementType: ElementType,
    current: ElementConfig
): Pair<ElementType, ElementConfig> {
    // The element type passes through as is, and only the filled flag differs from the supplied
    // rectangle.
    return elementType to rectangle.copy(filled = filled)
}

private fun updateRectangleShowLabel(
    model: ElementEditorViewModel,
    rectangle: ElementConfig.Rectangle,
    showLabel: Boolean
) {
    model.updateActiveContent { elementType, current -> rectangleWithShowLabel(rectangle, showLabel, elementType, current) }
}

private fun rectangleWithShowLabel(
    rectangle: ElementConfig.Rectangle,
    showLabel: Boolean,
    elementType: ElementType,
    current: ElementConfig
): Pair<ElementType, ElementConfig> {
    // Only showLabel changes, and `current` goes unused here, as in every builder in this file.
    return elementType to rectangle.copy(showLabel = showLabel)
}

private fun updateRectangleLabelSize(
    model: ElementEditorViewModel,
    rectangle: ElementConfig.Rectangle,
    size: Float
) {
    model.updateActiveContent { elementType, current -> rectangleWithLabelSize(rectangle, size, elementType, current) }
}

private fun rectangleWithLabelSize(
    rectangle: ElementConfig.Rectangle,
    size: Float,
    elementType: ElementType,
    current: ElementConfig
): Pair<ElementType, ElementConfig> {
    // toInt truncates toward zero, so a size of 14.7 becomes a label size of 14.
    return elementType to rectangle.copy(labelSize = size.toInt())
}

private fun updateRectangleValueSize(
    model: ElementEditorViewModel,
    rectangle: ElementConfig.Rectangle,
    size: Float
) {
    model.updateActiveContent { elementType, current -> rectangleWithValueSize(rectangle, size, elementType, current) }
}

private fun rectangleWithValueSize(
    rectangle: ElementConfig.Rectangle,
    size: Float,
    elementType: ElementType,
    current: ElementConfig
): Pair<ElementType, ElementConfig> {
    // Same truncation as the label size, so 9.99 gives 9.
    return elementType to rectangle.copy(valueSize = size.toInt())
}
