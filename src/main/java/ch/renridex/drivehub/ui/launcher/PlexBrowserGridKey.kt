package ch.renridex.drivehub.ui.launcher

/** Maps an index to the key of the item at that position */
private class PlexBrowserGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key function receives the element, not the index; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
