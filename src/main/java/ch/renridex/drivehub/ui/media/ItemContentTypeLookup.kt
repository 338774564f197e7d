/*
 * Adapts a per-item content-type function into a lookup by index into items.
 */
package ch.renridex.drivehub.ui.media

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
