/*
 * Describes a vehicle for gear detection: identity, make and model details, engine, transmission
 * ratios, performance limits, detection settings and a driving mode. Every group except id and
 * name has a default, so a profile can be built with only the values that differ. The companion
 * object supplies two ready-made profiles through getters that build a new object on each read.
 * drivingMode is the only var, so a profile's mode can be changed after it is built.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

/**
 * Vehicle profile containing the info needed for gear detection.
 */
@Serializable
data class VehicleProfile(
    val id: String,
    val name: String,
    val info: VehicleInfo = VehicleInfo(),
    val engine: EngineInfo = EngineInfo(),
    val transmission: TransmissionInfo = TransmissionInfo(),
    val performance: PerformanceInfo = PerformanceInfo(),
    val detection: DetectionSettings = DetectionSettings(),
    var drivingMode: DrivingMode = DrivingMode.AUTO
) {
    /**
     * builtIn keeps the two objects made when the companion starts, so a drivingMode change on an
     * entry of that list is seen by every reader of the list. Reading zafiraBOPC or genericDefault
     * gives an unconnected copy. The getters have no backing fields, so builtIn can read them even
     * though they are declared below it.
     */
    companion object {
        // Built once; the profile getters below create a fresh instance on each call.
        val builtIn: List<VehicleProfile> = listOf(
            zafiraBOPC,
            genericDefault
        )
        
        /**
         * Ratio keys run 1..gearCount (6), and shiftPoints uses the same keys, with thresholds only
         * for ECONOMY, NORMAL and SPORT, not AUTO. In 1st, 3.818 × 3.941 ≈ 15.05 engine turns per
         * wheel turn.
         */
        val zafiraBOPC: VehicleProfile
            get() = VehicleProfile(
                id = "opel_zafira_b_opc",
                name = "Opel Zafira B OPC (2.0 Turbo)",
                info = VehicleInfo(
                    make = "Opel",
                    model = "Zafira",
                    year = 2006,
                    generation = "B",
                    variant = "OPC"
                ),
                engine = EngineInfo(
                    FuelType.GASOLINE,
                    InductionType.TURBO,
                    7500
                ),
                performance = PerformanceInfo(
                    7500.0f,
                    260.0f,
                    2.033f
                ),
                transmission = TransmissionInfo(
                    type = TransmissionType.MANUAL,
                    gearCount = 6,
                    gearRatios = mapOf(
                        1 to 3.818f,
                        2 to 2.158f,
                        3 to 1.475f,
                        4 to 1.067f,
                        5 to 0.875f,
                        6 to 0.744f
                    ),
                    finalDriveRatio = 3.941f
                ),
                detection = DetectionSettings(
                    shiftPoints = mapOf(
                        1 to mapOf(DrivingMode.ECONOMY to 1800, DrivingMode.NORMAL to 2200, DrivingMode.SPORT to 3500),
                        2 to mapOf(DrivingMode.ECONOMY to 2000, DrivingMode.NORMAL to 2400, DrivingMode.SPORT to 4000),
                        3 to mapOf(DrivingMode.ECONOMY to 2300, DrivingMode.NORMAL to 2600, DrivingMode.SPORT to 4500),
                        4 to mapOf(DrivingMode.ECONOMY to 2400, DrivingMode.NORMAL to 2800, DrivingMode.SPORT to 5000),
                        5 to mapOf(DrivingMode.ECONOMY to 2400, DrivingMode.NORMAL to 3000, DrivingMode.SPORT to 5500),
                        6 to mapOf(DrivingMode.ECONOMY to 2400, DrivingMode.NORMAL to 3200, DrivingMode.SPORT to 6000)
                    )
                )
            )
        
        /**
         * Keeps the default info, engine and detection settings, so no shift points are set here.
         * The five ratio keys run 1..gearCount. In 1st, 3.5 × 3.5 = 12.25 engine turns per wheel
         * turn, against about 15.05 for the Zafira.
         */
        val genericDefault: VehicleProfile
            get() = VehicleProfile(
                id = "generic",
                name = "Standard Profile",
                performance = PerformanceInfo(
                    7000.0f,
                    220.0f
                ),
                transmission = TransmissionInfo(
                    gearCount = 5,
                    gearRatios = mapOf(1 to 3.5f, 2 to 2.0f, 3 to 1.4f, 4 to 1.0f, 5 to 0.8f),
                    finalDriveRatio = 3.5f
                )
            )
    }
}
