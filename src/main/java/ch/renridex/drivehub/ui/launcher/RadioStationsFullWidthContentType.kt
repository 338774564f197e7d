/*
 * Turns a row index into a content type by applying contentType to the radio station found at that
 * index in items.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationsFullWidthContentType(
    private val contentType: (RadioStationEntity) -> Any?,
    private val items: List<RadioStationEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
