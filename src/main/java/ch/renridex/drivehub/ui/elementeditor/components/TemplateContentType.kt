/*
 * Turns a per-template content-type function into an index lookup on items, as lazy list APIs
 * take.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import ch.renridex.drivehub.domain.GroupTemplate

class TemplateContentType(
    private val contentType: (GroupTemplate) -> Any?,
    private val items: List<GroupTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
