package ch.renridex.drivehub.domain

/** Holds the id value that marks an unbound app widget. */
object AppWidgetConfig {
    const val UNBOUND_ID: Int = -1
}
