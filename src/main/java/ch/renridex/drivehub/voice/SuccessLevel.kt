package ch.renridex.drivehub.voice

/** How far the execution of a command could be confirmed. */
enum class SuccessLevel {
    /**
     * Declared before FAILED, which comes last, so ordinal ranking puts FAILED above CONFIRMED.
     */
    REQUEST_SENT,
    INTENT_STARTED,
    EVENT_DISPATCHED,
    CONFIRMED,
    FAILED,
}
