/*
 * Reads one Boolean setting from each preferences snapshot and passes it on, one emission per
 * snapshot.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowWallpaperFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * A missing key yields true; duplicates pass through whenever any other preference changes the
     * snapshot.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[SettingsRepository.Keys.showWallpaper] ?: true)
}
