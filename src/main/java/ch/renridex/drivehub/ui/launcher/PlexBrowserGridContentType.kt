package ch.renridex.drivehub.ui.launcher

/** Maps an index to the content type of the item at that position */
private class PlexBrowserGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * contentType receives the element, not its index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
