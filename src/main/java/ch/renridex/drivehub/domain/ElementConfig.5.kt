package ch.renridex.drivehub.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementConfig {

    /**
     * The "app_widget" type tag must stay fixed, or previously serialized data won't decode.
     */
    @Serializable
    @SerialName("app_widget")
    data class AppWidget(
        val appWidgetId: Int = -1,
        val providerPackage: String? = null,
        val providerClassName: String? = null,
    ) : ElementConfig()

}
