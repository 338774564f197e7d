package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.domain.LauncherElement

/** Sorts [LauncherElement] instances by their [zIndex] field, lowest first. */
internal class ZIndexComparator : Comparator<LauncherElement> {
    /**
     * Equal zIndex compares as 0; stable sorts keep input order.
     */
    override fun compare(a: LauncherElement, b: LauncherElement): Int =
        compareValues(a.zIndex, b.zIndex)
}
