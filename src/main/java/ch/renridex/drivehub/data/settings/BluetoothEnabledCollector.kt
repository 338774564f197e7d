/*
 * Turns each Preferences snapshot into the bluetoothEnabled flag and forwards it, one Boolean per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class BluetoothEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false.
        downstream.emit(value[SettingsRepository.Keys.bluetoothEnabled] ?: false)
    }
}
