/*
 * Defines the serializable settings for two kinds of on-screen button, one that runs a list of
 * actions and one tied to an app package and class, as subclasses of one sealed type so a list of
 * elements can be stored and restored polymorphically.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable, this class is encoded polymorphically: each subclass's SerialName
 * is written as the class discriminator value.
 */
@Serializable
sealed class ElementConfig {
    /**
     * Every property has a default, so JSON missing any key, even an empty object, still decodes.
     */
    @Serializable
    @SerialName("action_button")
    data class ActionButton(
        val actions:     List<ButtonAction> = emptyList(),
        val label:       String  = "",
        val icon:        String? = null,
        val iconColor:   Long?   = null,
        val iconSize:    Int     = 48,
        val design:      String  = "ICON",
        val showLabel:   Boolean = true,
        val textColor:   Long?   = null,
        val fontSize:    Int     = 14,
        val fontFamily:  String? = null,
        val fontStyle:   String  = "NORMAL",
        val alignment:   String  = "CENTER",
    ) : ElementConfig()

    /**
     * The package and class names default to null, so this config can be decoded with no target
     * app set.
     */
    @Serializable
    @SerialName("app_button")
    data class AppButton(
        val packageName: String?  = null,
        val className: String?    = null,
        val showLabel: Boolean    = true,
        val customLabel: String?  = null,
        val design: String        = "ICON",
        val backgroundColor: Long? = null,
        val iconColor: Long?       = null,
        val textColor: Long?       = null,
        val fontSize: Int          = 14,
        val fontFamily: String?    = null,
        val fontStyle: String      = "NORMAL",
        val alignment: String      = "CENTER",
        val iconSize: Int          = 48,
        val cornerRadius: Int      = 16,
    ) : ElementConfig()
}
