/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package ch.renridex.drivehub.ui.templates

class GroupTemplateItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
