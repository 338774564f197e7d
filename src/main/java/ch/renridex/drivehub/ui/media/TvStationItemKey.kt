package ch.renridex.drivehub.ui.media

/** Maps an item index to the key of the item at that position. */
class TvStationItemKey<T>(val key: Function1<T, Any>, val items: List<T>) :
    (Int) -> Any {
    /**
     * Keys must be unique across items; a duplicate key makes the lazy list throw.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
