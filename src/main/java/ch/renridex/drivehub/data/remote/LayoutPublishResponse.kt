/*
 * Serializable reply to a layout publish; if fields are absent, it decodes as success with no
 * message.
 */
package ch.renridex.drivehub.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LayoutPublishResponse(
    val success: Boolean = true,
    val message: String? = null
)
