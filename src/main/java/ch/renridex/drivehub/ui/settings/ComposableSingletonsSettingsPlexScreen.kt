/*
 * Holds fixed composable lambdas that draw the button labels of the Plex settings screen. Each is
 * a property of an object, so it is created once and can be handed straight to a button's RowScope
 * content slot.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels for the Plex settings screen.
 */
internal object ComposableSingletonsSettingsPlexScreen {
    val signInWithPlex: @Composable (RowScope.() -> Unit) = { Text("Sign in with Plex") }

    val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

    /**
     * Reads the error color from the theme at composition time, so the sign-out label follows the
     * active color scheme.
     */
    val signOutButtonText: @Composable (RowScope.() -> Unit) =
        { Text("Sign Out", color = MaterialTheme.colorScheme.error) }

    val retryButtonText: @Composable (RowScope.() -> Unit) = { Text("Retry") }
}
