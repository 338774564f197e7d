package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from input take the defaults below.
 */
@Serializable
sealed class ElementConfig {

    /**
     * "media_background" is the stored type tag; renaming it stops saved configs from decoding.
     */
    @Serializable
    @SerialName("media_background")
    data class MediaBackground(
        val blurRadius: Int = 20,
        val dimAmount: Float = 0.5f,
        val blurRadiusFanart: Int = 0,
        val dimAmountFanart: Float = 0.3f,
        val cornerRadius: Int = 0,
        val useFanart: Boolean = false,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList(),
    ) : ElementConfig()

}
