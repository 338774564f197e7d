package ch.renridex.drivehub.ui.media

// Default content type for list items: every item has none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item supplies its own value.
     */
    override fun invoke(item: Any?): Any? = null
}
