/*
 * Builds the app-wide dependency container when the process starts, then points session logging at
 * it, starts the trigger manager and marks the system as started. It also initializes Google Maps
 * with the legacy renderer and logs success or failure both to Logcat and to the session log. It
 * supplies Coil's image loader, which decodes SVG and sends its requests through an OkHttp client
 * carrying the Plex token interceptor. The container must exist before anything reads it.
 */
package ch.renridex.drivehub

import android.app.Application
import android.util.Log
import ch.renridex.drivehub.di.AppContainer
import ch.renridex.drivehub.obd.util.ObdLog
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import okhttp3.OkHttpClient

class DriveHubApplication : Application(), ImageLoaderFactory {
  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException, so
   * newImageLoader depends on onCreate having run.
   */
  lateinit var container: AppContainer

  override fun onCreate() {
    super.onCreate()

    // Diagnostic: check Google Play Services availability
    val availability = com.google.android.gms.common.GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(this)
    Log.d("DriveHub_Maps", "Google Play Services Availability: $status")

    // Created before every later step, because each of them reads from it.
    container = AppContainer(this)

    // Initialize ObdLog for auto-appending to session log
    ObdLog.setLogManager(container.logManager)

    // Start the trigger manager
    container.triggerManager.start()
    // The program has started: system-start triggers fire on this.
    container.systemStatusRepository.setSystemStarted(true)

    // Initialize Maps with the LEGACY renderer
    try {
      com.google.android.gms.maps.MapsInitializer.initialize(
        applicationContext,
        com.google.android.gms.maps.MapsInitializer.Renderer.LEGACY,
        object : com.google.android.gms.maps.OnMapsSdkInitializedCallback {
          override fun onMapsSdkInitialized(renderer: com.google.android.gms.maps.MapsInitializer.Renderer) {
            Log.d("DriveHub_Maps", "Google Maps initialized with renderer: $renderer")
            container.logManager.ui("Google Maps initialized", data = mapOf("renderer" to renderer.toString()))
          }
        },
      )
    } catch (e: Exception) {
      // Startup carries on after a failure, so the app runs without Maps instead of crashing.
      Log.e("DriveHub_Maps", "Failed to initialize Google Maps: ${e.message}")
      container.logManager.ui(
        "ERROR initializing Google Maps",
        "ERROR",
        mapOf("error" to (e.message ?: "unknown")),
      )
    }
  }

  override fun newImageLoader(): ImageLoader {
    // Only the repository is captured here; the interceptor reads current values on each request,
    // so later settings changes apply without rebuilding the loader.
    val settingsRepository = container.settingsRepository
    return ImageLoader.Builder(this)
      .components {
        add(SvgDecoder.Factory())
      }.okHttpClient {
        OkHttpClient.Builder()
          .addInterceptor(PlexTokenInterceptor(settingsRepository))
          .build()
      }.build()
  }
}
