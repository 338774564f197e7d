/*
 * Moves a Compose map camera to each fused location fix while the user is not dragging the map.
 * Each result launches a coroutine in the given scope, which reads the current camera position,
 * builds a new one centred on the latest fix with the fixed tilt and the kept or updated zoom and
 * bearing, and animates to it over 900 ms.
 */
package ch.renridex.drivehub.ui.launcher

import ch.renridex.drivehub.domain.ElementConfig
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GoogleMapLocationCallback(
    private val cameraPositionState: CameraPositionState,
    private val scope: CoroutineScope,
    private val cfg: ElementConfig.Map?,
    private val defaultTilt: Float,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        result.lastLocation?.let { location ->
            // Follow the location unless the user is currently moving the map by gesture
            if (!cameraPositionState.isMoving || cameraPositionState.cameraMoveStartedReason != CameraMoveStartedReason.GESTURE) {
                // The animation is started inside the scope because animate suspends until it
                // finishes, and this callback itself cannot suspend.
                scope.launch {
                    val position = cameraPositionState.position
                    val currentZoom = position.zoom
                    // A fix without a bearing keeps the camera's current bearing.
                    val bearing = if (location.hasBearing()) location.bearing else position.bearing
                    // Zoom below 10 counts as too far out: at zoom 5 the camera jumps to the
                    // configured zoomLevel, or 16 when cfg is null, while at zoom 12 it stays at
                    // 12.
                    val targetZoom = if (currentZoom < 10f) (cfg?.zoomLevel ?: 16f) else currentZoom

                    val newCameraPosition = CameraPosition.builder()
                        .target(LatLng(location.latitude, location.longitude))
                        .zoom(targetZoom)
                        .tilt(defaultTilt)
                        .bearing(bearing)
                        .build()
                    cameraPositionState.animate(
                        update = CameraUpdateFactory.newCameraPosition(newCameraPosition),
                        durationMs = 900
                    )
                }
            }
        }
    }
}
