/*
 * Returns the content type of the item at an index through the given lambda.
 */
package ch.renridex.drivehub.ui.media

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
