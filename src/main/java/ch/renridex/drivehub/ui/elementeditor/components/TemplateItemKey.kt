/*
 * Turns a per-template key function into an index lookup on items; an out-of-range index throws.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import ch.renridex.drivehub.domain.GroupTemplate

class TemplateItemKey(
    private val key: (GroupTemplate) -> Any,
    private val items: List<GroupTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
