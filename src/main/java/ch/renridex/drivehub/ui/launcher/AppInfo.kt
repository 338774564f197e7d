/*
 * Holds one app entry as a package name, a display label and its icon drawable.
 */
package ch.renridex.drivehub.ui.launcher

import android.graphics.drawable.Drawable

internal data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
