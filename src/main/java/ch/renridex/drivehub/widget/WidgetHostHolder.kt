/*
 * Wraps an AppWidgetHost, created with the application context and a fixed host id, together with
 * the AppWidgetManager, to allocate and free widget ids, start and stop listening, and build host
 * views.
 */
package ch.renridex.drivehub.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * Kapselt AppWidgetHost und AppWidgetManager für das Hosten von Widgets.
 */
class WidgetHostHolder(context: Context, private val hostId: Int = 2048) {

    private val appContext = context.applicationContext
    val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(appContext)
    val host: AppWidgetHost = AppWidgetHost(appContext, hostId)

    fun allocateWidgetId(): Int = host.allocateAppWidgetId()

    fun releaseWidgetId(id: Int) {
        host.deleteAppWidgetId(id)
    }

    fun startListening() = host.startListening()
    fun stopListening() = host.stopListening()

    fun createHostView(context: Context, appWidgetId: Int): AppWidgetHostView? {
        // Null is returned for negative ids and for ids that have no provider info, so a host view
        // is only built for ids with provider info.
        if (appWidgetId < 0) return null
        val info = appWidgetManager.getAppWidgetInfo(appWidgetId) ?: return null
        return host.createView(context, appWidgetId, info)
    }
}
