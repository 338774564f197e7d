package ch.renridex.drivehub.ui.media

/** Maps an item index to the content type of the item at that position. */
class TvStationItemContentType<T>(val contentType: Function1<T, Any?>, val items: List<T>) :
    (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of yielding a type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
