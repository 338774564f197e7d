/*
 * Turns a per-element-type key function into an index lookup on items; an out-of-range index
 * throws.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import ch.renridex.drivehub.domain.ElementType

class TypeItemKey(
    private val key: (ElementType) -> Any,
    private val items: List<ElementType>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
