/*
 * Returned from a Compose DisposableEffect, it removes the location callback from the fused client
 * on dispose, so the camera stops following fixes.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class GoogleMapLocationDisposable(
    private val locationClient: FusedLocationProviderClient,
    private val callback: GoogleMapLocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        locationClient.removeLocationUpdates(callback)
    }
}
