/*
 * Lists four page-switch modes; kotlinx.serialization encodes each constant by its name.
 */
package ch.renridex.drivehub.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PageSwitchBehavior {
    MANUAL_BUTTONS,
    TAP,
    SWIPE,
    AUTO_ROTATE,
}
