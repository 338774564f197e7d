/*
 * Three Bluetooth states: radio off, on but unlinked, or linked.
 */
package ch.renridex.drivehub.system

/**
 * Bluetooth-Status
 */
enum class BluetoothStatus {
    DISABLED,
    DISCONNECTED,
    CONNECTED
}
