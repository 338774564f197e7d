package ch.renridex.drivehub.system

import kotlinx.serialization.Serializable

/**
 * Represents a single serializable log entry.
 */
@Serializable
data class LogEntry(
    val timestamp: Long,
    val module: String,
    val level: String,
    val message: String,
    val extras: Map<String, String>? = null
)
