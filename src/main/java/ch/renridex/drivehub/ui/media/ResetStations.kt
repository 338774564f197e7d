/*
 * Resets the list named by activeListId's current value to its defaults. Only after that call
 * returns does it clear showResetConfirm, so a reset that throws leaves the flag set.
 */
package ch.renridex.drivehub.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ch.renridex.drivehub.data.repository.RadioRepository

internal suspend fun resetStations(
    repository: RadioRepository,
    activeListId: State<String>,
    showResetConfirm: MutableState<Boolean>
) {
    repository.resetToDefaults(activeListId.value)
    showResetConfirm.value = false
}
