/*
 * Turns a per-element-type content-type function into an index lookup on items.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import ch.renridex.drivehub.domain.ElementType

class TypeContentType(
    private val contentType: (ElementType) -> Any?,
    private val items: List<ElementType>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
