/*
 * Maps a list index to the content type that contentType returns for the layout at that index.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout

internal class ItemContentTypeLookup(
  private val contentType: (LauncherLayout) -> Any?,
  private val items: List<LauncherLayout>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
