/*
 * Click callback for one TV station that passes only the station's id to onStationClick.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.TvStationEntity

internal class TvStationListClickAction(
    private val onStationClick: (Long) -> Unit,
    private val station: TvStationEntity
) : () -> Unit {
    override fun invoke() = onStationClick(station.id)
}
