/*
 * Declares a notification listener service with no overrides of its own.
 */
package ch.renridex.drivehub.voice

import android.service.notification.NotificationListenerService

class DriveHubNotificationListenerService : NotificationListenerService()
