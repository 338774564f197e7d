/*
 * Maps a row index to a key by passing both the index and its lyric line to key.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.repository.LyricLine

internal class LyricsKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
