/*
 * Collects a stream of interactions and reports a focus gain as true and a focus loss as false to
 * an optional callback. All other interaction types are ignored, and a null callback makes it a
 * no-op.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction

import kotlinx.coroutines.flow.FlowCollector

internal class FocusChangeCollector(private val onFocusChange: ((Boolean) -> Unit)?) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is FocusInteraction.Focus -> onFocusChange?.invoke(true)
            is FocusInteraction.Unfocus -> onFocusChange?.invoke(false)
        }
    }
}
