/*
 * Renders a configured icon element inside a full-size box. The icon's source type is first turned
 * into one prefixed string: a URL, a drawable resource name, a material icon name or a bare name.
 * The branches in the box then turn that string into an image. Weather-driven icons get their name
 * from a fixed table keyed on the weather icon code. Every failed lookup falls back to a
 * question-mark icon.
 */
package ch.renridex.drivehub.ui.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.system.WeatherData
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
internal fun IconContent(
    icon: ElementConfig.Icon?,
    data: WeatherData?,
    editMode: Boolean,
    selected: Boolean = false
) {
    val context = LocalContext.current
    // Size and tint are read before the null check, so a missing icon falls back to 48 dp and no
    // tint.
    val size = (icon?.size ?: 48).dp
    val tint = icon?.tint?.let { Color(it.toInt()) }

    // A null icon draws nothing, not even the fallback.
    if (icon == null) return

    // Resolved source is prefixed: "url:", "drawable:", "material:" or a bare icon name
    val resolvedDrawable = remember(icon, data) {
        // The source type is compared in upper case, so its case does not matter. The result is
        // cached until the icon or the weather data changes. An unknown type passes fallbackIcon
        // through as is, so a prefixed fallback is routed like any other source.
        when (icon.sourceType.uppercase()) {
            "WEATHER_CONDITION" -> resolveWeatherIcon(data)
            "CUSTOM_DRAWABLE" -> if (!icon.customPath.isNullOrBlank()) "drawable:${icon.customPath}" else null
            "CUSTOM_URL" -> if (!icon.customPath.isNullOrBlank()) "url:${icon.customPath}" else null
            else -> icon.fallbackIcon ?: "question_mark"
        }
    }

    // Alignment is matched in upper case; any value other than LEFT or RIGHT centres the icon.
    val align = remember(icon.alignment.uppercase()) {
        when (icon.alignment.uppercase()) {
            "LEFT" -> Alignment.CenterStart
            "RIGHT" -> Alignment.CenterEnd
            else -> Alignment.Center
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = align
    ) {
        // A null result comes from missing weather data or a blank custom path. It shows the
        // question mark at half-alpha white unless a tint is set.
        if (resolvedDrawable == null) {
            Icon(
                imageVector = Icons.Default.QuestionMark,
                contentDescription = "Icon fallback",
                modifier = Modifier.size(size),
                tint = tint ?: Color.White.copy(alpha = 0.5f)
            )
        } else if (resolvedDrawable.startsWith("url:")) {
            // The text after the prefix is handed to the image loader, which crossfades it in when
            // it loads.
            val url = resolvedDrawable.substringAfter("url:")
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .build(),
                contentDescription = "Custom icon",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit
            )
        } else if (resolvedDrawable.startsWith("drawable:")) {
            val resName = resolvedDrawable.substringAfter("drawable:")
            // The resource is looked up and rasterised during composition. A null result shows the
            // same dimmed question mark.
            val bitmap = loadDrawable(context, resName)
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Custom drawable icon",
                    modifier = Modifier.size(size),
                    contentScale = ContentScale.Fit
                )
            } else {
                Icon(
                    imageVector = Icons.Default.QuestionMark,
                    contentDescription = "Icon fallback",
                    modifier = Modifier.size(size),
                    tint = tint ?: Color.White.copy(alpha = 0.5f)
                )
            }
        } else if (resolvedDrawable.startsWith("material:")) {
            Icon(
                imageVector = materialIconFromName(resolvedDrawable.substringAfter("material:")),
                contentDescription = "Material icon",
                modifier = Modifier.size(size),
                tint = tint ?: Color.White
            )
        } else {
            // A bare name, such as the default "question_mark", goes through the same name table
            // as the material prefix.
            Icon(
                imageVector = materialIconFromName(resolvedDrawable),
                contentDescription = "Weather icon",
                modifier = Modifier.size(size),
                tint = tint ?: Color.White
            )
        }
    }
}

/**
 * Returns null only when there is no weather data. Otherwise the result is always a "material:"
 * string; for example, code 2 gives "material:cloud" and code 100 gives "material:question_mark".
 */
private fun resolveWeatherIcon(weatherData: WeatherData?): String? {
    if (weatherData == null) return null
    val code = weatherData.iconCode
    val resName = when (code) {
        0 -> "material:wb_sunny"
        1, 2, 3 -> "material:cloud"
        45, 48 -> "material:cloud_queue"
        51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> "material:beach_access"
        71, 73, 75, 77, 85, 86 -> "material:ac_unit"
        95, 96, 99 -> "material:thunderstorm"
        else -> "material:question_mark"
    }
    return resName
}

private fun materialIconFromName(name: String): ImageVector {
    // Names are matched in lower case, and any unlisted name becomes the question-mark icon.
    return when (name.lowercase()) {
        "wb_sunny" -> Icons.Default.WbSunny
        "cloud" -> Icons.Default.Cloud
        "cloud_queue" -> Icons.Default.CloudQueue
        "beach_access" -> Icons.Default.BeachAccess
        "ac_unit" -> Icons.Default.AcUnit
        "thunderstorm" -> Icons.Default.Thunderstorm
        "visibility" -> Icons.Default.Visibility
        "water_drop" -> Icons.Default.WaterDrop
        else -> Icons.Default.QuestionMark
    }
}

private fun loadDrawable(context: Context, resName: String): Bitmap? {
    return try {
        // getIdentifier returns 0 when no drawable of that name exists in this package, which
        // yields null.
        val resId = context.resources.getIdentifier(resName, "drawable", context.packageName)
        if (resId != 0) {
            val drawable = context.resources.getDrawable(resId, null)
            // A drawable with no intrinsic size reports a value of 0 or less, so a 48-pixel edge
            // is used instead.
            val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 48
            val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 48
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds must cover the whole bitmap, or the drawable paints nothing or only part
            // of it.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } else null
    } catch (_: Exception) {
        null
    }
}
