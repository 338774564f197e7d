/*
 * Turns each Preferences snapshot into the tripLogAutoStart flag and forwards it, one Boolean per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TripLogAutoStartCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the other flags, a missing key reads as true.
        downstream.emit(value[SettingsRepository.Keys.tripLogAutoStart] ?: true)
    }
}
