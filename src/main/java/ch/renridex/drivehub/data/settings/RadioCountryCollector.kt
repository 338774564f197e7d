/*
 * Emits the radio country from each Preferences snapshot, using "CH" when the key is missing, so
 * downstream always receives a String.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RadioCountryCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.radioCountry] ?: "CH")
    }
}
