package ch.renridex.drivehub.voice

/**
 * Mechanism used to execute a media command
 */
enum class ExecutionMechanism {
    /**
     * Stored in MediaExecutionDetails.executionMechanism together with fallbackUsed and
     * successLevel.
     */
    TRANSPORT_CONTROLS,
    INTENT,
    MEDIA_KEY,
    NONE
}
