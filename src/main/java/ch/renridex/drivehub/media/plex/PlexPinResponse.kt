/*
 * Carries one decoded PIN reply as immutable values.
 */
package ch.renridex.drivehub.media.plex

import kotlinx.serialization.Serializable

/**
 * Decoding needs every field except embyId, authToken and userId, which default to null when
 * absent.
 */
@Serializable
data class PlexPinResponse(
    val id: Int,
    val code: String,
    val product: String,
    val embyId: String? = null,
    val expiresAt: String,
    val createdAt: String,
    val authToken: String? = null,
    val userId: Int? = null,
    val clientIdentifier: String
)
