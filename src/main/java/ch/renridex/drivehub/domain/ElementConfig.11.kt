package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed, every subclass is registered for polymorphic decoding automatically.
 */
@Serializable
sealed class ElementConfig{

    /**
     * Serialized data stores "lyrics" to pick this subclass; renaming it breaks decoding of saved
     * configs.
     */
    @Serializable
    @SerialName("lyrics")
    data class Lyrics(
        val fontSize: Int = 18,
        val textColor: Long? = null,
        val activeTextColor: Long? = 0xFFFFD700,
        val fontFamily: String? = null,
        val fontStyle: String = "NORMAL",
        val alignment: String = "CENTER",
        val showPlainIfNoSynced: Boolean = true,
        val doubleTapActions: List<Action> = emptyList(),
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()


}
