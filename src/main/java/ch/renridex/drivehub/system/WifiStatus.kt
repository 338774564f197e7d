/*
 * Enumerates three Wi-Fi states: disabled, disconnected and connected.
 */
package ch.renridex.drivehub.system

enum class WifiStatus { DISABLED, DISCONNECTED, CONNECTED }
