package ch.renridex.drivehub.ui.launcher

/** Default content type for grid items: null for every item. */
object DefaultItemContentType2 : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all grid items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
