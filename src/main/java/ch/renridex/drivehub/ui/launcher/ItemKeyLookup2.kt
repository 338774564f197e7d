package ch.renridex.drivehub.ui.launcher

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup2(
    val key: (Any) -> Any, val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
