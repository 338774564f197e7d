/*
 * Maps a list index to the key that key returns for that layout.
 */
package ch.renridex.drivehub.ui.layouts

import ch.renridex.drivehub.domain.LauncherLayout

internal class ItemKeyLookup(
  private val key: (LauncherLayout) -> Any,
  private val items: List<LauncherLayout>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
