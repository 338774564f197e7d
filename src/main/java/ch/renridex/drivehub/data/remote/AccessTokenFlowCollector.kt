/*
 * Reads the access token from each preference snapshot and forwards it downstream, emitting null
 * when the key is absent.
 */
package ch.renridex.drivehub.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AccessTokenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[LayoutAuthRepository.ACCESS_TOKEN_KEY])
    }
}
