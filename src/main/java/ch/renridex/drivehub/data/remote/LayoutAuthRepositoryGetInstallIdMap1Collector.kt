package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each [Preferences] snapshot to [collector], projected to the install-id key. */
class LayoutAuthRepositoryGetInstallIdMap1Collector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no install id has been stored yet, since a missing key reads as null.
        collector.emit(value[LayoutAuthRepository.INSTALL_ID_KEY])
    }
}
