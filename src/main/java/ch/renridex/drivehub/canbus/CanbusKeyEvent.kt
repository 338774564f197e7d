/*
 * Holds one key event as an immutable value compared by value.
 */
package ch.renridex.drivehub.canbus

data class CanbusKeyEvent(val keyCode: Int, val action: Int, val repeatCount: Int)
