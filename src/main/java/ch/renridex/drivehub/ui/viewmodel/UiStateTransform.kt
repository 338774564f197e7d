package ch.renridex.drivehub.ui.viewmodel

import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class UiStateTransform(private val viewModel: LauncherViewModel) {
    /**
     * Runs once per layout/elements pair. It forwards everything the combined flow emits to
     * collector before returning.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pair: Pair<LauncherLayout?, List<LauncherElement>>
    ) {
        val layout = pair.first
        val elements = pair.second
        
        // These flows are combined with the fixed layout and elements. The array is untyped, so
        // the flows are identified only by their position in this list.
        val flows: Array<Flow<*>> = arrayOf(
            viewModel._isEditMode,
            viewModel._selectedIds,
            viewModel.snapToGrid,
            viewModel.settingsRepository.showWallpaper,
            viewModel.settingsRepository.customWallpaperUri,
            viewModel.settingsRepository.editorToolbarScale,
            viewModel.settingsRepository.editorBarOffsetX,
            viewModel.settingsRepository.editorBarOffsetY,
            viewModel._isFullscreen,
            viewModel._fullscreenElementId,
            viewModel.settingsRepository.remoteMode,
            viewModel._voiceStatus,
            viewModel.voiceCommandManager.status,
            viewModel.voiceCommandManager.transcription,
            viewModel.voiceCommandManager.externalStatus,
            viewModel.settingsRepository.hideEditButton,
            viewModel.settingsRepository.editButtonPosition,
            viewModel.settingsRepository.editButtonPaddingH,
            viewModel.settingsRepository.editButtonPaddingV,
            viewModel.settingsRepository.editorHandleMode
        )

        // A new combined flow is built for each pair. This call suspends for as long as that flow
        // keeps emitting.
        UiStateCombine(flows, layout, elements).let {
            collector.emitAll(it)
        }
    }
}
