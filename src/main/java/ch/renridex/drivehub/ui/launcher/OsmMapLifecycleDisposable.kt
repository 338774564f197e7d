/*
 * Returned from a Compose DisposableEffect, it removes the lifecycle observer on dispose, so the
 * observer gets no more lifecycle events.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class OsmMapLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
