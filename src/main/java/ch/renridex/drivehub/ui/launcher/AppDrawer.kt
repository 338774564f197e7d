/*
 * Lists the launchable apps and shows them as a full-screen drawer. loadLaunchableApps asks the
 * package manager for the apps, and AppDrawer remembers that list. It lays the list out as an
 * adaptive grid over a dimmed backdrop. A tap on a cell passes the app's package name to onLaunch
 * and then calls onDismiss.
 */
package ch.renridex.drivehub.ui.launcher

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Apps with a launcher entry, sorted by label; this app itself is left out. */
internal fun loadLaunchableApps(context: Context): List<AppInfo> {
    val pm = context.packageManager
    // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that a home screen lists as app
    // entries.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // distinctBy keeps only the first activity of a package that has several launcher entries, so
    // each package appears once. Sorting on the lower-cased label puts "bank" and "Bank" side by
    // side instead of sorting capitals first.
    return pm.queryIntentActivities(intent, 0)
        .filter { it.activityInfo.packageName != context.packageName }
        .distinctBy { it.activityInfo.packageName }
        .map { AppInfo(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
        .sortedBy { it.label.lowercase() }
}

/** Full-screen grid of the installed apps; a tap launches the app and closes the drawer. */
@Composable
internal fun AppDrawer(onLaunch: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The list is remembered without keys, so it is read once while the drawer stays composed.
    // Apps installed in the meantime show up only when the drawer is composed again.
    val apps: List<Any> = remember { loadLaunchableApps(context) }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f))) {
        LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize().padding(top = 56.dp, start = 16.dp, end = 16.dp)) {
            // Every cell spans one column. Its key comes from the package-name lambda that is
            // handed, with the same list, to the lookup helpers.
            items(
                apps.size,
                key = ItemKeyLookup({ (it as AppInfo).packageName }, apps),
                span = ItemSpanLookup({ _, _ -> GridItemSpan(1) }, apps),
                contentType = ItemContentTypeLookup(DefaultItemContentType, apps),
            ) { index ->
                val app = apps[index] as AppInfo
                // Tapping anywhere in a cell first launches the app and then closes the drawer.
                Column(
                    Modifier.padding(8.dp).clickable { onLaunch(app.packageName); onDismiss() },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    AppIcon(app, 48, null)
                    Text(app.label, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            }
        }
        // This button is declared after the grid in the Box, so it draws over the grid's top
        // padding at the top end corner.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Default.Close, "Close", tint = Color.White)
        }
    }
}
