/*
 * Names the four edges, LEFT, TOP, RIGHT and BOTTOM, that a resize can act on.
 */
package ch.renridex.drivehub.ui.launcher

enum class ResizeEdge { LEFT, TOP, RIGHT, BOTTOM }
