/*
 * Each collect call collects the wrapped Preferences flow anew through
 * EditButtonPaddingVCollector, emitting one Int per snapshot, with the default included.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EditButtonPaddingVFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(EditButtonPaddingVCollector(collector))
    }
}
