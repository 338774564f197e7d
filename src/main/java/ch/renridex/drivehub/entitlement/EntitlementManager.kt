package ch.renridex.drivehub.entitlement

import android.app.Activity
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.entitlement.billing.BillingManager
import ch.renridex.drivehub.entitlement.billing.PurchaseResult
import ch.renridex.drivehub.entitlement.data.EntitlementCache
import ch.renridex.drivehub.entitlement.model.EntitlementStatus
import ch.renridex.drivehub.entitlement.model.ProFeature
import ch.renridex.drivehub.system.LogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Central orchestrator for the entitlement system.
 *
 * @param cache              DataStore-backed entitlement persistence
 * @param billingManager     Google Play Billing wrapper
 * @param settingsRepository Used to read the debug entitlement mode
 * @param logManager         Optional centralized logger for service logs
 * @param scope              Coroutine scope used for background work
 */
class EntitlementManager(
    private val cache: EntitlementCache,
    private val billingManager: BillingManager,
    private val settingsRepository: SettingsRepository,
    private val logManager: LogManager? = null,
    private val scope: CoroutineScope
) {

    // ───── 決策 Entitlement Status — cache status + debug override ────────────

    /**
     * The effective [EntitlementStatus] for the current runtime.
     *
     * The debug override is applied on top of the cached status:
     *   - "Auto" → cached status (no override)
     *   - "Pro"  → [EntitlementStatus.Pro]
     *   - "Free" → [EntitlementStatus.Free]
     */
    val status: StateFlow<EntitlementStatus> = combine(
        cache.status,
        settingsRepository.debugEntitlementMode
    ) { cachedStatus, debugMode ->
        when (debugMode) {
            "Pro" -> EntitlementStatus.Pro
            "Free" -> EntitlementStatus.Free
            "Auto" -> cachedStatus
            else -> cachedStatus // Fallback for unknown values
        }
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = EntitlementStatus.Checking
    )

    /**
     * True when the user has any active Pro entitlement. Checking is skipped, so a first read
     * waits for the real status instead of answering false.
     */
    fun isPro(): Flow<Boolean> = status.filter { it != EntitlementStatus.Checking }.map { it.isPro }

    // ───── 購入 Purchase events — forwarded from BillingManager ────────────────

    val purchaseResult: Flow<PurchaseResult> = billingManager.purchaseResult

    // ───── Restore progress ─────────────────────────────────────────────────────

    private val _restoreInProgress = MutableStateFlow(false)
    val restoreInProgress: StateFlow<Boolean> = _restoreInProgress.asStateFlow()

    /**
     * This runs after the property initialisers above, so purchaseResult must stay declared before
     * this block or it is still unset here.
     */
    init {
        refreshEntitlement()

        // On each new purchase result, refresh the entitlement from Google Play
        scope.launch {
            // This collector runs for the lifetime of scope.
            purchaseResult.collect { result ->
                when (result) {
                    is PurchaseResult.Success -> {
                        logManager?.service("Entitlement: purchase success, refreshing", "INFO")
                        // Only Success triggers a refresh. Pending and the other results just log,
                        // leaving the cached status unchanged until a later refresh.
                        refreshEntitlement()
                    }

                    is PurchaseResult.Pending -> {
                        logManager?.service("Entitlement: purchase pending, awaiting completion", "INFO")
                    }

                    is PurchaseResult.UserCancelled -> {
                        logManager?.service("Entitlement: purchase cancelled by user", "INFO")
                    }

                    is PurchaseResult.Error -> {
                        logManager?.service(
                            "Entitlement: purchase error - ${result.responseCode} ${result.debugMessage}",
                            "WARN"
                        )
                    }
                }
            }
        }
    }

    // ───── 更新 Refresh — query Google Play and update cache ──────────────────────

    /**
     * Queries Google Play for active purchases and updates the local cache.
     * Errors are logged, not rethrown.
     */
    private suspend fun performRefreshEntitlement() {
        try {
            val purchases = billingManager.queryActivePurchases()
            // Only a purchase already in the PURCHASED state counts, so a pending purchase matches
            // nothing and falls through to clearPro below.
            val proPurchase = purchases.firstOrNull { purchase ->
                purchase.products.contains("drivehub_pro")
                        && purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
            }

            // No matching purchase clears the cache, so Free is stored. A query that throws goes
            // to the catch block instead and leaves the cached status as it was.
            if (proPurchase != null) {
                // Ensure the purchase is acknowledged before its token is cached.
                if (!proPurchase.isAcknowledged) {
                    // If acknowledging throws, setPro is skipped and the cache keeps its previous
                    // state.
                    billingManager.acknowledgePurchase(proPurchase)
                }
                // The timestamp is the time of this refresh, not of the purchase, and the source is
                // always the fixed "google_play".
                cache.setPro(
                    grantedAt = System.currentTimeMillis(),
                    source = "google_play",
                    purchaseToken = proPurchase.purchaseToken
                )
            } else {
                cache.clearPro()
            }
        } catch (e: Exception) {
            logManager?.service("Entitlement: refresh failed - ${e.message}", "ERROR")
        }
    }

    /**
     * Refreshes the entitlement in the background.
     * Called on creation and after a successful purchase.
     */
    fun refreshEntitlement() {
        // This returns immediately without waiting, so calls made close together can run
        // overlapping refreshes.
        scope.launch {
            performRefreshEntitlement()
        }
    }

    // ───── Purchases — launch Google Play flows ──────────────────────────────────

    /** Launches the Google Play billing flow for Pro. */
    suspend fun purchasePro(activity: Activity) {
        // The outcome is not returned here; it arrives through purchaseResult, which refreshes the
        // entitlement on Success.
        billingManager.launchBillingFlow(activity)
    }

    /**
     * Restores purchases by querying Google Play and updating the cache.
     * Shows a loading indicator (restoreInProgress) during the operation.
     */
    suspend fun restorePurchases() {
        _restoreInProgress.value = true
        try {
            // Unlike refreshEntitlement, this suspends the caller until the query and cache update
            // finish.
            performRefreshEntitlement()
        } finally {
            // The finally block clears the flag even when the calling coroutine is cancelled.
            _restoreInProgress.value = false
        }
    }

    // ───── Feature gate checks ───────────────────────────────────────────────────

    /**
     * Returns true if [feature] is unlocked for the current entitlement status.
     * All [ProFeature] values are gated by the same Pro entitlement flag.
     */
    fun isFeatureUnlocked(feature: ProFeature): Flow<Boolean> = isPro()

    /**
     * Synchronously (from a coroutine) check if [feature] is unlocked.
     */
    suspend fun isFeatureUnlockedSync(feature: ProFeature): Boolean = isPro().first()

    /**
     * This reads the cache directly, so the debug override applied to status has no effect here.
     */
    suspend fun getProPurchaseToken(): String? = cache.getProPurchaseToken()
}
