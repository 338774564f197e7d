package ch.renridex.drivehub.voice

/** How to handle actions that a player does not report as supported. */
enum class UnsupportedActionPolicy {
    /**
     * An action missing from the player's report is treated as unsupported.
     */
    TRUST_REPORTED_ACTIONS,
    TRY_TRANSPORT_CONTROLS_ONCE,
    USE_MEDIA_KEY_DIRECTLY,
}
