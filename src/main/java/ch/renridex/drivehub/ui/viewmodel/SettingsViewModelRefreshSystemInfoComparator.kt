/*
 * Compares string pairs by their second element only, in natural String order; pairs with equal
 * second values compare as 0.
 */
package ch.renridex.drivehub.ui.viewmodel

import kotlin.comparisons.compareValues

// Orders pairs by their second value
@Suppress("UNCHECKED_CAST")
class SettingsViewModelRefreshSystemInfoComparator<T> : Comparator<Pair<String, String>> {
    override fun compare(
        left: Pair<String, String>,
        right: Pair<String, String>,
    ): Int = compareValues(left.second, right.second)
}
