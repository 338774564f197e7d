/*
 * Declares the suspend operations an OBD link offers: setup, PID and trouble-code reads, clearing,
 * liveness check and teardown.
 */
package ch.renridex.drivehub.obd.protocol

interface OBDProtocol {
    val isConnected: Boolean
    suspend fun initialize(): Boolean
    suspend fun readPid(pid: String): ByteArray?
    suspend fun readDtcs(): List<String>?
    suspend fun clearDtcs(): Boolean
    suspend fun ping(): Boolean
    suspend fun disconnect()
}
