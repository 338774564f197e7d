/*
 * Turns each preferences snapshot into the internal-voice flag and forwards it downstream, using
 * true when the key was never written.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UseInternalVoiceCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.useInternalVoice] ?: true)
    }
}
