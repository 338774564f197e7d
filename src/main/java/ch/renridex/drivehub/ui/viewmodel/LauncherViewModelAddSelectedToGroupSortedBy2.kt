/*
 * Compares two launcher elements by zIndex so that lower values sort earlier.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherElement

import kotlin.comparisons.compareValues

class LauncherViewModelAddSelectedToGroupSortedBy2 : Comparator<LauncherElement> {
    override fun compare(o: LauncherElement, o1: LauncherElement): Int {
        // Returns zero when both zIndex values match.
        return compareValues(o.zIndex, o1.zIndex)
    }
}
