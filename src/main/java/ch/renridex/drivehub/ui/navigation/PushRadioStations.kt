/*
 * Suspends while the app container's sync manager pushes the radio stations.
 */
package ch.renridex.drivehub.ui.navigation

import ch.renridex.drivehub.DriveHubApplication

internal suspend fun pushRadioStations(app: DriveHubApplication) {
    app.container.syncManager.pushRadioStations()
}
