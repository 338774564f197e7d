/*
 * Suspends while the app container's sync manager pushes the TV stations.
 */
package ch.renridex.drivehub.ui.navigation

import ch.renridex.drivehub.DriveHubApplication

internal suspend fun pushTvStations(app: DriveHubApplication) {
    app.container.syncManager.pushTvStations()
}
