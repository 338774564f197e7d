/*
 * Cellular states run from radio off, through no signal, to four strength levels.
 */
package ch.renridex.drivehub.system

/**
 * Cellular signal status
 */
enum class CellularStatus {
    DISABLED,
    DISCONNECTED,
    NO_SIGNAL,
    SIGNAL_LOW,
    SIGNAL_MEDIUM,
    SIGNAL_HIGH,
    SIGNAL_FULL
}
