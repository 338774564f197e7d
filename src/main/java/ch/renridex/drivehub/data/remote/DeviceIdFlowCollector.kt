/*
 * Pulls the device id out of each preference snapshot and emits it, or null when none is stored.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[LayoutAuthRepository.DEVICE_ID_KEY])
    }
}
