/*
 * Holds one immutable snapshot of vehicle state: drive data, doors, climate, steering, phone link,
 * traffic announcement and fuel consumption, grouped as the field comments mark. As a data class
 * it compares by value, and an updated snapshot comes from copy with changed fields, since no
 * field can be reassigned.
 */
package ch.renridex.drivehub.canbus

/**
 * Every field has a default, so a no-argument instance has all flags false, all numbers zero and
 * the phone link status DISCONNECTED.
 */
data class CanbusState(
    val isAccOn: Boolean = false,
    val isReverse: Boolean = false,
    val speed: Int = 0,
    val speedUnitImperial: Boolean = false,
    val rpm: Int = 0,
    val outTemp: Float = 0f,
    val brakeState: Boolean = false,
    val isSleeping: Boolean = false,
    val isLightOn: Boolean = false,
    val armState: Int = 0,
    val drivingMode: Int = 0,
    // Doors
    val doorFrontLeft: Boolean = false,
    val doorFrontRight: Boolean = false,
    val doorBackLeft: Boolean = false,
    val doorBackRight: Boolean = false,
    val doorHood: Boolean = false,
    val doorTrunk: Boolean = false,
    // AC / Climate
    val acEnabled: Boolean = false,
    val acTemperature: Float = 0f,
    val fanSpeed: Int = 0,
    val isAutoMode: Boolean = false,
    val isRecirculation: Boolean = false,
    val windMode: Int = 0,
    // Steering
    val steeringAngle: Int = 0,
    val steeringPowerActive: Boolean = false,
    // Phone connection (ZLink)
    val zlinkStatus: String = "DISCONNECTED",
    val zlinkPhoneMode: String = "",
    // Traffic announcement
    val radioTaActive: Boolean = false,
    // Fuel consumption
    val currentConsumption: Float = 0f,
    val averageConsumption: Float = 0f,
)
