package ch.renridex.drivehub.ui.media

/** Default content type for every item: none. */
object TvStationItemNullKey : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all rows under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
