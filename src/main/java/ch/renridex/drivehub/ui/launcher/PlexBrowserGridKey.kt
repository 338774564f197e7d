package ch.renridex.drivehub.ui.launcher

/** Maps an index to the key of the item at that position */
private class PlexBrowserGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key function receives the element, not the index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
