package ch.renridex.drivehub.entitlement.exception

/** Thrown when a Pro-only feature is requested. */
class ProRequiredException(val feature: String) :
    RuntimeException("'$feature' is a Pro feature. Please upgrade to unlock.")
