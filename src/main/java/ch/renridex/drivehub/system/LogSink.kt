/*
 * Contract for receivers of the LogEntry objects built by LogManager.
 */
package ch.renridex.drivehub.system

interface LogSink {
    fun log(entry: LogEntry)
}
