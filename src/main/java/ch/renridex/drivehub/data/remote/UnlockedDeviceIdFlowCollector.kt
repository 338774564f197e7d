/*
 * Emits the value under the device id key for every preference snapshot, or null if that key is
 * missing.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UnlockedDeviceIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[LayoutAuthRepository.DEVICE_ID_KEY])
    }
}
