/*
 * Lists seven connection states, from disconnected through running, error and reconnecting.
 */
package ch.renridex.drivehub.obd.model

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    ADAPTER_READY,
    WAITING_FOR_IGNITION,
    RUNNING,
    ERROR,
    RECONNECTING,
}
