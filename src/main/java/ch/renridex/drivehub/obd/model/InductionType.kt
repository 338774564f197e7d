/*
 * Induction kinds for EngineInfo, where NA is the default, serialized by constant name.
 */
package ch.renridex.drivehub.obd.model

import kotlinx.serialization.Serializable

@Serializable
enum class InductionType { NA, TURBO, SUPERCHARGED, TWIN_CHARGED, ELECTRIC }
