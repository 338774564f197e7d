/*
 * Maps an index to the key of the item stored there.
 */
package ch.renridex.drivehub.ui.media

class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
