/*
 * Copies each selected element under a new random id, offset by 20 on x and y, saves each copy,
 * then selects only the copies.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherElement

import java.util.UUID

suspend fun LauncherViewModel.duplicateSelected(selected: List<LauncherElement>) {
    val newIds = mutableSetOf<String>()
    selected.forEach { element ->
        val newId = UUID.randomUUID().toString()
        val duplicate = element.copy(
            id = newId,
            x = element.x + 20f,
            y = element.y + 20f
        )
        repository.saveElement(duplicate)
        newIds.add(newId)
    }
    // Runs only after every save returns, replacing the previous selection.
    _selectedIds.value = newIds
}
