/*
 * Fuel kinds for EngineInfo, serialized by constant name, so renaming one changes its encoding.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
enum class FuelType { GASOLINE, DIESEL, ELECTRIC, HYBRID, LPG, CNG, OTHER }
