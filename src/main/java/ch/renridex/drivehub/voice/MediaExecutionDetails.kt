package ch.renridex.drivehub.voice

/**
 * Result of media command execution with detailed diagnostics
 */
data class MediaExecutionDetails(
    val command: VoiceCommand,
    val executionMechanism: ExecutionMechanism,
    val targetPackage: String?,
    val selectedSessionPackage: String?,
    val notificationAccessGranted: Boolean,
    val mediaSessionCount: Int,
    val playbackState: Int?,
    val supportedActions: Long?,
    val fallbackUsed: Boolean,
    val successLevel: SuccessLevel,
    val message: String,
    val exceptionType: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
