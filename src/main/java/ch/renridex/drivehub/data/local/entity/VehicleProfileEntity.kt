/*
 * Room row for a saved vehicle profile: identity and sync metadata, make and model details, engine
 * and gearbox figures, and driving thresholds, with gear ratios and shift points kept as JSON
 * text.
 */
package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id and name have no defaults, so a profile can be built from those two alone; choices like
 * fuel type, drivetrain and driving mode are stored as plain strings.
 */
@Entity(tableName = "vehicle_profiles")
data class VehicleProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val syncId: String? = null,
    val revision: Long = 0,
    val source: String = "LOCAL",
    val make: String = "",
    val model: String = "",
    val year: Int? = null,
    val generation: String = "",
    val trim: String = "",
    val variant: String = "",
    val fuelType: String = "GASOLINE",
    val inductionType: String = "NA",
    val redlineRpm: Int = 7000,
    val idleRpm: Int = 800,
    val transmissionType: String = "MANUAL",
    val gearCount: Int = 5,
    val finalDriveRatio: Float = 3.50f,
    val drivetrain: String = "FWD",
    val gearRatiosJson: String = "{}",
    val maxRpm: Float = 7000f,
    val maxSpeedKph: Float = 220f,
    val tireCircumference: Float = 2.033f,
    val throttleSportThreshold: Float = 70f,
    val throttleEconomyThreshold: Float = 30f,
    val rpmRatioThreshold: Float = 0.7f,
    val shiftPointsJson: String = "{}",
    val drivingMode: String = "AUTO"
)
