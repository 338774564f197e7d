/*
 * Converts a launcher configuration and page lists to and from JSON text through one shared Json
 * instance.
 */
package ch.renridex.drivehub.data.serialization

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object LauncherJson {
    /**
     * Unknown keys in input are skipped, and properties equal to their defaults are still written.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val pageListSerializer = ListSerializer(ElementPage.serializer())

    fun encodeConfig(config: ElementConfig): String = json.encodeToString(ElementConfig.serializer(), config)

    fun decodeConfig(raw: String): ElementConfig = json.decodeFromString(ElementConfig.serializer(), raw)

    fun encodePages(pages: List<ElementPage>): String = json.encodeToString(pageListSerializer, pages)

    fun decodePages(raw: String): List<ElementPage> {
        // Blank text yields an empty list rather than a parse error.
        if (raw.isBlank()) return emptyList()
        return json.decodeFromString(pageListSerializer, raw)
    }
}
