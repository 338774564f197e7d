package ch.renridex.drivehub.entitlement.exception

/** Thrown when the free limit for a resource has been reached. */
class QuotaExceededException(val limit: Int, val resourceName: String) :
    RuntimeException("Free limit of $limit $resourceName reached. Upgrade to Pro for unlimited access.")
