/*
 * Returns null for every value and ignores its argument.
 */
package ch.renridex.drivehub.ui.elementeditor.components

object TemplateItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
