package ch.renridex.drivehub.entitlement.model

/**
 * Represents all features considered "Premium" in the app.
 */
enum class ProFeature {
    // OBD / Automotive capabilities
    CALCULATED_GEAR,
    SHIFT_INDICATOR,
    DRIVING_MODES,
    ADVANCED_OBD,
    VEHICLE_PROFILES,

    // Quota limitations
    LAYOUT_QUOTA_UNLIMITED,
    /**
     * The QUOTA_UNLIMITED entries lift a free-tier count limit rather than unlocking a module.
     */
    TRIGGER_QUOTA_UNLIMITED,

    // Automation modules
    ADVANCED_TRIGGERS,
    ADVANCED_AUTOMATION_LOGIC,
    CANBUS,
    MQTT,
    REMOTE_LAYOUT_SYNC,
    PLEX,

    // Experience & UX
    LYRICS,
    VISUALIZER,
    FANART_BACKGROUND,
    LOG_PROFILING
}
