/*
 * Click callback for one radio station that passes only the station's id to onStationClick.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.RadioStationEntity

internal class RadioStationCompactClickAction(
    private val onStationClick: (Long) -> Unit,
    private val station: RadioStationEntity
) : () -> Unit {
    override fun invoke() = onStationClick(station.id)
}
