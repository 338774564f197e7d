/*
 * Supplies the app's Material 3 theme: DriveHubTheme picks the dark or light color scheme below
 * and wraps its content in MaterialTheme.
 */
package ch.renridex.drivehub.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the darkColorScheme defaults; each on- color is drawn on top of the
 * color of the same role.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = Color(0xFF4FC3F7),
    onPrimary            = Color.Black,
    secondary            = Color(0xFFB0BEC5),
    onSecondary          = Color.Black,
    tertiary             = Color(0xFFF48FB1),
    onTertiary           = Color.Black,
    background           = Color(0xFF0D1117),
    onBackground         = Color(0xFFF0F6FC),
    surface              = Color(0xFF161B22),
    onSurface            = Color(0xFFF0F6FC),
)

/**
 * Light counterpart with the same set of roles overridden; the rest keep the lightColorScheme
 * defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary              = Color(0xFF0288D1),
    onPrimary            = Color.White,
    secondary            = Color(0xFF546E7A),
    onSecondary          = Color.White,
    tertiary             = Color(0xFFEC407A),
    onTertiary           = Color.White,
    background           = Color(0xFFF0F2F5),
    onBackground         = Color(0xFF1C1B1F),
    surface              = Color(0xFFFFFFFF),
    onSurface            = Color(0xFF1C1B1F),
)

/**
 * darkTheme follows the system setting unless a caller passes it, so callers pass it only to force
 * one mode; true selects DarkColorScheme and false LightColorScheme.
 */
@Composable
fun DriveHubTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content     = content,
    )
}
