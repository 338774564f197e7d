/*
 * Contract for listing installed speech recognition services as strings.
 */
package ch.renridex.drivehub.voice

interface RecognitionServiceProbe {
    fun queryInstalledRecognitionServices(): List<String>
}
