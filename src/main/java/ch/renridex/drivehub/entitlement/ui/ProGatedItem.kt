/*
 * Draws one full-width settings row for a Pro feature: a lock icon, a title over a smaller
 * subtitle, and a "PRO" label at the end. A tap anywhere on the row navigates the given
 * NavController to route.
 */
package ch.renridex.drivehub.entitlement.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Stands in for a Pro-only setting: a locked row that opens the upgrade screen (route "upgrade")
 * and nothing else.
 */
@Composable
fun ProGatedItem(
    title: String,
    subtitle: String,
    navController: NavController,
    route: String = "upgrade",
) {
    // clickable comes before padding in the chain, so the 12 dp above and below the content are
    // part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate(route) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description lets screen readers announce the lock, because the icon carries
        // the only hint that the row is gated.
        Icon(Icons.Default.Lock, contentDescription = "Pro feature", tint = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all width left over after the icon and label, so the
        // "PRO" label stays at the right edge and a long title wraps instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        Text("PRO", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
    }
}
