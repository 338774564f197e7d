package ch.renridex.drivehub.obd.util

import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.obd.model.VehicleProfile
import java.util.LinkedList

/**
 * Keeps the last 20 raw detections and returns their majority, so one odd sample rarely changes
 * the reported mode.
 */
class AdvancedDrivingModeDetector {
    private val history = LinkedList<DrivingMode>()
    private val historySize = 20

    fun detectMode(
        profile: VehicleProfile,
        currentRPM: Int,
        throttlePosition: Float,
        currentSpeed: Float,
        currentGear: Int
    ): DrivingMode {
        
        val sportThreshold = profile.detection.throttleSportThreshold
        
        var sportScore = 0
        var economyScore = 0

        // 1. Throttle Factor
        if (throttlePosition > sportThreshold) {
            sportScore += 3
        } else if (throttlePosition < profile.detection.throttleEconomyThreshold) {
            economyScore += 3
        }

        // 2. RPM Factor (relative to max RPM)
        // Default max to 7000 if not in profile
        val maxRPM = if (profile.performance.maxRpm > 0) profile.performance.maxRpm.toFloat() else 7000f
        // With maxRpm unset, 3500 rpm gives 3500 / 7000 = 0.5.
        val rpmRatio = currentRPM / maxRPM
        
        // Sport usually implies higher RPMs relative to max
        if (rpmRatio > profile.detection.rpmRatioThreshold) {
            // RPM always awards two points to one side, so the scores are never both zero.
            sportScore += 2
        } else {
            economyScore += 2
        }

        // 3. Gear Factor
        if (currentGear >= 4) { // Higher gears
            // Gear 3 and gears of zero or below add to neither score.
            economyScore += 1
        } else if (currentGear <= 2 && currentGear > 0) { // Lower gears
            sportScore += 1
        }

        // Decision Logic
        val detectedMode = when {
            // A lead of more than 2 is required: throttle 3 plus RPM 2 gives 5 to 0 and SPORT, but
            // 3 to 2 stays NORMAL.
            sportScore > economyScore + 2 -> DrivingMode.SPORT // Need clear lead to switch to sport
            economyScore > sportScore + 2 -> DrivingMode.ECONOMY // Need clear lead to switch to economy
            else -> DrivingMode.NORMAL // Default middle ground
        }

        // Add to history
        history.add(detectedMode)
        if (history.size > historySize) {
            // Drops the oldest entry so the window holds at most 20 modes.
            history.removeFirst()
        }

        // Return the most frequent mode in history to smooth out changes
        return getSmoothedMode()
    }

    private fun getSmoothedMode(): DrivingMode {
        if (history.isEmpty()) return DrivingMode.NORMAL
        
        val sportCount = history.count { it == DrivingMode.SPORT }
        val ecoCount = history.count { it == DrivingMode.ECONOMY }
        val normalCount = history.count { it == DrivingMode.NORMAL }

        // Any tie for the top count falls back to NORMAL, e.g. 8 sport, 8 economy and 4 normal.
        return when {
            sportCount > ecoCount && sportCount > normalCount -> DrivingMode.SPORT
            ecoCount > sportCount && ecoCount > normalCount -> DrivingMode.ECONOMY
            else -> DrivingMode.NORMAL
        }
    }
}
