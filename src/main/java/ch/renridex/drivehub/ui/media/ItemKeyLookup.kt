/*
 * Turns a per-item key function into a lookup by position in items.
 */
package ch.renridex.drivehub.ui.media

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
