/*
 * Declares two editor modes, MOVE and RESIZE.
 */
package ch.renridex.drivehub.ui.launcher

internal enum class EditorMode { MOVE, RESIZE }
