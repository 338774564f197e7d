/*
 * Converts vehicle profiles between the flat database row and the nested domain model. Enum fields
 * are stored by constant name and read back by name. Gear ratios and shift points are stored as
 * JSON text. Reading is lenient: an unknown enum name falls back to a fixed default, and JSON that
 * cannot be parsed becomes an empty map, so a damaged row still loads. The encoders write the same
 * key formats that the decoders expect, so a profile can be saved and loaded back unchanged.
 */
package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.entity.VehicleProfileEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.obd.model.DetectionSettings
import ch.renridex.drivehub.obd.model.Drivetrain
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.obd.model.EngineInfo
import ch.renridex.drivehub.obd.model.FuelType
import ch.renridex.drivehub.obd.model.InductionType
import ch.renridex.drivehub.obd.model.PerformanceInfo
import ch.renridex.drivehub.obd.model.TransmissionInfo
import ch.renridex.drivehub.obd.model.TransmissionType
import ch.renridex.drivehub.obd.model.VehicleInfo
import ch.renridex.drivehub.obd.model.VehicleProfile

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

// ── Entity ↔ Domain mapping ─────────────────────────────────────

internal fun entityToDomain(entity: VehicleProfileEntity): VehicleProfile {
    // The two JSON columns are decoded first, and a malformed value yields an empty map rather
    // than an error.
    val gearRatios = decodeGearRatios(entity.gearRatiosJson)
    val shiftPoints = decodeShiftPoints(entity.shiftPointsJson)

    // Each enum column is parsed with valueOf, and an unknown or renamed constant falls back to a
    // default instead of throwing. For example, an unrecognised fuelType string maps to GASOLINE.
    return VehicleProfile(
        id = entity.id,
        name = entity.name,
        info = VehicleInfo(
            make = entity.make,
            model = entity.model,
            year = entity.year,
            generation = entity.generation,
            trim = entity.trim,
            variant = entity.variant,
        ),
        engine = EngineInfo(
            fuelType = runCatching { FuelType.valueOf(entity.fuelType) }
                .getOrDefault(FuelType.GASOLINE),
            inductionType = runCatching { InductionType.valueOf(entity.inductionType) }
                .getOrDefault(InductionType.NA),
            redlineRpm = entity.redlineRpm,
            idleRpm = entity.idleRpm,
        ),
        transmission = TransmissionInfo(
            type = runCatching { TransmissionType.valueOf(entity.transmissionType) }
                .getOrDefault(TransmissionType.MANUAL),
            gearCount = entity.gearCount,
            gearRatios = gearRatios,
            finalDriveRatio = entity.finalDriveRatio,
            drivetrain = runCatching { Drivetrain.valueOf(entity.drivetrain) }
                .getOrDefault(Drivetrain.FWD),
        ),
        performance = PerformanceInfo(
            maxRpm = entity.maxRpm,
            maxSpeedKph = entity.maxSpeedKph,
            tireCircumference = entity.tireCircumference,
        ),
        detection = DetectionSettings(
            throttleSportThreshold = entity.throttleSportThreshold,
            throttleEconomyThreshold = entity.throttleEconomyThreshold,
            rpmRatioThreshold = entity.rpmRatioThreshold,
            shiftPoints = shiftPoints,
        ),
        drivingMode = runCatching { DrivingMode.valueOf(entity.drivingMode) }
            .getOrDefault(DrivingMode.AUTO),
    )
}

/**
 * syncId, revision and source are not part of the domain profile, so the caller supplies them. The
 * defaults describe a local row at revision 0. Enums are written with .name so that valueOf in
 * entityToDomain can read them back.
 */
internal fun domainToEntity(
    profile: VehicleProfile,
    syncId: String? = null,
    revision: Long = 0,
    source: String = "LOCAL",
): VehicleProfileEntity = VehicleProfileEntity(
    id = profile.id,
    name = profile.name,
    syncId = syncId,
    revision = revision,
    source = source,
    make = profile.info.make,
    model = profile.info.model,
    year = profile.info.year,
    generation = profile.info.generation,
    trim = profile.info.trim,
    variant = profile.info.variant,
    fuelType = profile.engine.fuelType.name,
    inductionType = profile.engine.inductionType.name,
    redlineRpm = profile.engine.redlineRpm,
    idleRpm = profile.engine.idleRpm,
    transmissionType = profile.transmission.type.name,
    gearCount = profile.transmission.gearCount,
    finalDriveRatio = profile.transmission.finalDriveRatio,
    drivetrain = profile.transmission.drivetrain.name,
    gearRatiosJson = encodeGearRatios(profile.transmission.gearRatios),
    maxRpm = profile.performance.maxRpm,
    maxSpeedKph = profile.performance.maxSpeedKph,
    tireCircumference = profile.performance.tireCircumference,
    throttleSportThreshold = profile.detection.throttleSportThreshold,
    throttleEconomyThreshold = profile.detection.throttleEconomyThreshold,
    rpmRatioThreshold = profile.detection.rpmRatioThreshold,
    shiftPointsJson = encodeShiftPoints(profile.detection.shiftPoints),
    drivingMode = profile.drivingMode.name,
)

// ── JSON codecs ──────────────────────────────────────────────────

private fun decodeGearRatios(json: String): Map<Int, Float> = try {
    // Expects a JSON object whose keys are gear numbers as strings, such as {"1":3.5,"2":2.1}. A
    // top-level value that is not an object throws, and the catch returns an empty map.
    val obj = LauncherJson.json.parseToJsonElement(json).jsonObject
    // A value that is not numeric becomes 0f, and a key that is not an integer is dropped. For
    // example, {"1":3.5,"2":"a","x":2} becomes {1=3.5, 2=0.0}.
    obj.mapValues { (_, v) -> (v as? JsonPrimitive)?.floatOrNull ?: 0f }
        .filterKeys { it.toIntOrNull() != null }
        .mapKeys { (k, _) -> k.toInt() }
} catch (_: Exception) {
    emptyMap()
}

/**
 * JSON object keys must be strings, so gear numbers are turned into text. For example, {1=3.5}
 * encodes as {"1":3.5}.
 */
private fun encodeGearRatios(ratios: Map<Int, Float>): String = try {
    val obj = ratios.mapKeys { (k, _) -> k.toString() }
        .mapValues { (_, v) -> JsonPrimitive(v) }
    JsonObject(obj).toString()
} catch (_: Exception) {
    "{}"
}

/**
 * The nesting is gear number, then driving mode name, then RPM, such as {"2":{"AUTO":4500}}.
 */
private fun decodeShiftPoints(json: String): Map<Int, Map<DrivingMode, Int>> = try {
    val obj = LauncherJson.json.parseToJsonElement(json).jsonObject
    // If any gear's value is not an object, v.jsonObject throws and the whole map becomes empty,
    // not just that gear. Within a gear, unknown mode names are dropped and an RPM that is not an
    // integer becomes 0.
    obj.mapValues { (_, v) ->
            v.jsonObject
                .mapValues { (_, jv) -> (jv as? JsonPrimitive)?.intOrNull ?: 0 }
                .filterKeys { k -> runCatching { DrivingMode.valueOf(k) }.isSuccess }
                .mapKeys { (k, _) -> DrivingMode.valueOf(k) }
        }
        .filterKeys { it.toIntOrNull() != null }
        .mapKeys { (k, _) -> k.toInt() }
} catch (_: Exception) {
    emptyMap()
}

/**
 * Mirrors decodeShiftPoints: gear numbers become string keys, and driving modes are written by
 * constant name.
 */
private fun encodeShiftPoints(shiftPoints: Map<Int, Map<DrivingMode, Int>>): String = try {
    val obj = shiftPoints.mapKeys { (k, _) -> k.toString() }
        .mapValues { (_, modeMap) ->
            JsonObject(modeMap.mapKeys { (k, _) -> k.name }
                .mapValues { (_, v) -> JsonPrimitive(v) })
        }
    JsonObject(obj).toString()
} catch (_: Exception) {
    "{}"
}
