/*
 * Picks the strategy VoiceAssistantLauncher.launch uses; each constant maps to one branch there,
 * while AUTO_TRY_ALL runs a fixed eight-step sequence instead.
 */
package ch.renridex.drivehub.system

enum class VoiceStartMode {
    VOICE_COMMAND,
    ASSIST,

    GOOGLE_VOICE_ACTIVITY,
    GOOGLE_ASSISTANT_ACTIVITY,
    GOOGLE_OPA_ACTIVITY,
    GOOGLE_HANDSFREE_ACTIVITY,
    GOOGLE_QUERY_ACTIVITY,

    GEMINI_PACKAGE_LAUNCH,
    GOOGLE_PACKAGE_LAUNCH,

    // System & Hardware
    SEARCH_LONG_PRESS,
    SIMULATE_KEY_ASSIST,
    SIMULATE_KEY_VOICE_ASSIST,

    // OEM / China
    CHINA_HU_FYT_VOICE,
    CHINA_HU_MS_VOICE,
    CHINA_HU_OPEN_VOICE,

    // App/Config
    OPEN_ASSISTANT_SETTINGS,
    OPEN_OVERLAY_SETTINGS,

    // Automatic detection
    AUTO_TRY_ALL
}
