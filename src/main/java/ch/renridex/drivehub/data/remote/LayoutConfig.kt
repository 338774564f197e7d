package ch.renridex.drivehub.data.remote

/** The server the app talks to and the default layout it uses. */
object LayoutConfig {
    /**
     * No trailing slash, so any path appended here must start with one.
     */
    const val DEFAULT_BASE_URL = "https://layouts.example"

    /** The default layout name + profile. */
    const val DEFAULT_NAME = "default"
    const val DEFAULT_PROFILE = "default"
}
