package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of layout auth preferences to the stored install id, as read by
 * [LayoutAuthRepository.getInstallId].
 */
class LayoutAuthRepositoryGetInstallIdMap1(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each collection starts a new collection of the source, so every collector reads the
     * preferences independently.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LayoutAuthRepositoryGetInstallIdMap1Collector(collector))
    }
}
