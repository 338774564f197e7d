/*
 * Maps a row index to a key by applying key to the radio station stored at that index.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationsCompactKey(
    private val key: (RadioStationEntity) -> Any,
    private val items: List<RadioStationEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
