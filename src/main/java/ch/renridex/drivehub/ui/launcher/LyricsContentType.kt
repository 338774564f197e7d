package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.repository.LyricLine

// No content type: the item is only looked up, null is returned.
internal class LyricsContentType(
    private val items: List<LyricLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, as the key lookup does.
        items[index]
        return null
    }
}
