/*
 * Holds a shared composable that draws an 18 dp Delete icon, tinted red at 80 percent opacity and
 * labelled "Clear" for accessibility.
 */
package ch.renridex.drivehub.ui.launcher.element

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Because it is stored as a value, it can be passed directly wherever a composable icon slot is
 * expected.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Clear",
        modifier = Modifier.size(18.dp),
        tint = Color.Red.copy(alpha = 0.8f),
    )
}
