/*
 * Lists the two directions, MINUS and PLUS, that a resize step can take.
 */
package ch.renridex.drivehub.ui.launcher

enum class ResizeDirection { MINUS, PLUS }
