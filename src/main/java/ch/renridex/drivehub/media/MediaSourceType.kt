/*
 * Enumerates the kinds of media source a MediaSource reports as its type.
 */
package ch.renridex.drivehub.media

enum class MediaSourceType {
    EXTERNAL_APP,
    RADIO,
    TV,
    VIDEO,
    PLEX
}
