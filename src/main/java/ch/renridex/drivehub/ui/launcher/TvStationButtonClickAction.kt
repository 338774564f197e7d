package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.data.local.entity.TvStationEntity

internal class TvStationButtonClickAction(
    private val onStationClick: (Long) -> Unit,
    private val station: TvStationEntity
) : () -> Unit {
    /**
     * Behaves like TvStationListClickAction, forwarding only the station id.
     */
    override fun invoke() = onStationClick(station.id)
}
