package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed so kotlinx.serialization can pick the subclass from the type discriminator.
 */
@Serializable
public sealed class Trigger {
    /**
     * The SerialName below is the stored type tag, so changing it stops saved triggers from
     * decoding.
     */
    @Serializable
    @SerialName("media_playing_trigger")
    public data class MediaPlayingTrigger(
        override val id: String,
        val desiredState: Boolean,
        override val actions: List<Action>,
    ) : Trigger()

    @Serializable
    @SerialName("media_state_trigger")
    public data class MediaStateValueTrigger(
        override val id: String,
        val field: String,
        val operator: String,
        val value: String,
        override val actions: List<Action>,
    ) : Trigger()
}
