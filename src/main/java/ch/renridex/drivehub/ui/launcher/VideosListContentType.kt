package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.VideoEntity

/** Resolves the lazy-list content type of the video at a given index. */
class VideosListContentType(
    private val contentType: (VideoEntity) -> Any?,
    private val items: List<VideoEntity>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an index out of range throws from the list lookup.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
