/*
 * Runs as a notification listener so it may observe the device's active media sessions, forwarding
 * each controller list to the application container's media manager. onCreate obtains the session
 * manager before any listener callback uses it. On connect, change callbacks are registered and
 * the current sessions are pushed once. On disconnect, the callback is removed.
 */
package ch.renridex.drivehub.media

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaSessionManager
import android.service.notification.NotificationListenerService
import ch.renridex.drivehub.DriveHubApplication

class MediaSessionService : NotificationListenerService() {

    private lateinit var mediaSessionManager: MediaSessionManager

    /**
     * A null controller list is forwarded as an empty list, so the media manager always receives a
     * non-null list.
     */
    private val sessionListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            (application as DriveHubApplication).container.mediaManager
                .onSessionsChanged(controllers ?: emptyList())
        }

    override fun onCreate() {
        super.onCreate()
        mediaSessionManager =
            getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Naming this enabled notification listener's own component is what lets the platform
        // grant access to other apps' sessions.
        val cn = ComponentName(this, MediaSessionService::class.java)
        mediaSessionManager.addOnActiveSessionsChangedListener(sessionListener, cn)
        // Emit initially — catches sessions that were already active before we connected
        val sessions = mediaSessionManager.getActiveSessions(cn)
        (application as DriveHubApplication).container.mediaManager.onSessionsChanged(sessions)
    }

    override fun onListenerDisconnected() {
        mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener)
        super.onListenerDisconnected()
    }
}
