/*
 * Contract for checking notification-listener access and opening its settings screen.
 */
package ch.renridex.drivehub.voice

interface NotificationListenerAccess {
    fun isEnabled(): Boolean
    fun openSettings(): SettingsNavigationResult
}
