/*
 * Adds the Plex token header to requests bound for the configured Plex server, and sets a fixed
 * User-Agent on every request. Settings are read on each call, blocking the OkHttp thread until
 * both values arrive.
 */
package ch.renridex.drivehub

import ch.renridex.drivehub.data.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.net.URI

class PlexTokenInterceptor(
  private val settingsRepository: SettingsRepository,
) : okhttp3.Interceptor {
  override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
    val request = chain.request()
    val host = request.url.host

    // Synchronously read settings inside the interceptor
    val plexHost =
      runBlocking(Dispatchers.IO) {
        settingsRepository.plexServerUrl.first()?.let { runCatching { URI(it).host }.getOrNull() }
      }
    val token =
      runBlocking(Dispatchers.IO) {
        settingsRepository.plexToken.first()
      }

    val authorizedRequest = if (plexHost != null && token != null && host == plexHost) {
      request.newBuilder()
        .header("X-Plex-Token", token)
        .build()
    } else {
      request
    }
    // header() replaces any User-Agent already on the request.
    return chain.proceed(authorizedRequest.newBuilder().header("User-Agent", "DriveHubLauncher/1.0").build())
  }
}
