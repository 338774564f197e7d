/*
 * Click callback bound to one radio station; invoking it forwards just that station's id to
 * onStationClick.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationFullWidthClickAction(
    private val onStationClick: (Long) -> Unit,
    private val station: RadioStationEntity
) : () -> Unit {
    override fun invoke() = onStationClick(station.id)
}
