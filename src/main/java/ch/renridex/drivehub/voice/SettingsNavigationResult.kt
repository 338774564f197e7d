/*
 * Outcomes of opening settings: direct success, fallback used, nothing found, or exception.
 */
package ch.renridex.drivehub.voice

enum class SettingsNavigationResult {
    SUCCESS,
    ACTIVITY_NOT_FOUND,
    FALLBACK_USED,
    FAILED
}
