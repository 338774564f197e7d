/*
 * Two states recording whether headphones are attached.
 */
package ch.renridex.drivehub.system

/**
 * Kopfhörer-Status
 */
enum class HeadphoneState {
    DISCONNECTED,
    CONNECTED
}
