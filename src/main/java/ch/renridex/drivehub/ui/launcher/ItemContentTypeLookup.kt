package ch.renridex.drivehub.ui.launcher

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLookup(
    val contentType: (Any) -> Any?, val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
