/*
 * Presents the radio country as a non-null String flow: collecting it collects the wrapped
 * Preferences flow through RadioCountryCollector, one value per snapshot.
 */
package ch.renridex.drivehub.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RadioCountryFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(RadioCountryCollector(collector))
    }
}
