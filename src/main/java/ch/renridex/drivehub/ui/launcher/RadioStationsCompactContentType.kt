/*
 * Turns a row index into a content type by looking up the radio station at that index and applying
 * contentType to it.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationsCompactContentType(
    private val contentType: (RadioStationEntity) -> Any?,
    private val items: List<RadioStationEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
