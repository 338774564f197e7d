/*
 * A DisposableEffect result for cases that have nothing to release when disposed.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.runtime.DisposableEffectResult

class GoogleMapNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
