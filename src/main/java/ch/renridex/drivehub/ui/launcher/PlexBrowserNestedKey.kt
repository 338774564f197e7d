package ch.renridex.drivehub.ui.launcher

/** Maps an index to the key of the item at that position */
private class PlexBrowserNestedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key function gets the element there.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
