package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so each subclass is written with a type discriminator and read back as the matching
 * subclass.
 */
@Serializable
sealed class ElementConfig {

    /**
     * The stored tag is "photo_frame", not the class name; changing it stops existing saved
     * configs from decoding. Missing fields take their defaults.
     */
    @Serializable
    @SerialName("photo_frame")
    data class PhotoFrame(
        // Bild-URL
        val imageUrl: String? = null,
        // Skalierung (standardmässig FIT)
        val contentScale: String = "FIT",
        // Ecken-Radius (12 = standard)
        val cornerRadius: Int = 12,
        // Automatische Rotation in Minuten
        val autoRotateIntervalMinutes: Int = 0,
        // Grösse des Platzhalter-Icons
        val placeholderIconSize: Int = 48,
        // Aktionen bei Doppeltipp
        val doubleTapActions: List<Action> = emptyList(),
        // Aktionen bei langem Druck
        val longTapActions: List<Action> = emptyList()
    ) : ElementConfig()


}
