package ch.renridex.drivehub.entitlement.billing

import com.android.billingclient.api.Purchase

/**
 * Result of a purchase attempt.
 */
sealed interface PurchaseResult {
    /** The purchase completed. */
    data class Success(val purchase: Purchase) : PurchaseResult
    /** The user dismissed the purchase flow without buying. */
    data object UserCancelled : PurchaseResult
    /**
     * A failed purchase attempt with its billing response code and optional debug message.
     */
    data class Error(val responseCode: Int, val debugMessage: String?) : PurchaseResult
    /**
     * The purchase was reported as pending.
     */
    data class Pending(val purchase: Purchase) : PurchaseResult
}
