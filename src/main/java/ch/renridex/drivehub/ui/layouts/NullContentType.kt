/*
 * A content-type function that returns null for every layout.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout

internal object NullContentType : Function1<LauncherLayout, Any?> {
  override fun invoke(item: LauncherLayout): Any? = null
}
