/*
 * Merges the selected elements into one new GROUP element whose box encloses all of their
 * rectangles. Each child keeps its data, but its position becomes relative to the group's top-left
 * corner. The group is saved, the originals are deleted, and the selection moves to the group.
 */
package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import java.util.UUID

private class GroupSelectedAction(
    private val selected: List<LauncherElement>,
    private val viewModel: LauncherViewModel
) {
    suspend fun execute() {
        // Worked example: elements at (10,20) with size 30x40 and at (50,5) with size 10x10 give
        // minX 10, minY 5, maxRight 60 and maxBottom 60, so the group is 50x55 at (10,5). minOf
        // throws on an empty list, so selected must be non-empty.
        val minX = selected.minOf { it.x }
        val minY = selected.minOf { it.y }
        val maxRight = selected.maxOf { it.x + it.width }
        val maxBottom = selected.maxOf { it.y + it.height }

        val id = UUID.randomUUID().toString()
        val layoutId = viewModel.uiState.value.layout?.id ?: 0L
        val width = maxRight - minX
        val height = maxBottom - minY
        val zIndex = viewModel.repository.nextZIndex(viewModel.uiState.value.layout?.id ?: 0L)
        val localChildren = selected.map { child ->
            child.copy(
                x = child.x - minX,
                y = child.y - minY
            )
        }
        val groupElement = LauncherElement(
            id = id,
            layoutId = layoutId,
            type = ElementType.GROUP,
            x = minX,
            y = minY,
            width = width,
            height = height,
            zIndex = zIndex,
            true,
            config = ElementConfig.Group(
                children = localChildren
            ),
            emptyList(),
            0,
            PageSwitchBehavior.MANUAL_BUTTONS
        )
        // The group is saved before the originals are deleted, so their copies already exist in
        // its config.
        viewModel.repository.saveElement(groupElement)

        selected.forEach { viewModel.repository.deleteElement(it.id) }

        viewModel._selectedIds.value = setOf(id)
    }
}
