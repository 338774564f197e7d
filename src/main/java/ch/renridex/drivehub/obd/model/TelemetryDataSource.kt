package ch.renridex.drivehub.obd.model

import kotlinx.coroutines.flow.StateFlow

/**
 * DTC calls default to an empty list and false, so sources without DTC support need not override
 * them.
 */
interface TelemetryDataSource {
    val status: StateFlow<ConnectionStatus>
    val isActive: Boolean

    fun start()
    suspend fun stop()

    /**
     * Reads current Diagnostic Trouble Codes.
     */
    suspend fun readDtcs(): List<String> = emptyList()

    /**
     * Clears current Diagnostic Trouble Codes.
     */
    suspend fun clearDtcs(): Boolean = false
}
