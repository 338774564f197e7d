package ch.renridex.drivehub

/** Build constants; the entitlement test mode is off in every build made here. */
object BuildConfig {
    const val ENTITLEMENT_TEST_MODE = false
}
