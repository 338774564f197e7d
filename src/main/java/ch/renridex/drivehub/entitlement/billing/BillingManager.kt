/*
 * Wraps the Play Billing client for one one-time product and exposes its state as flows. Only
 * getInstance creates the single instance, and creating it starts a connection. On successful
 * setup, product details are loaded into a state flow. The client listener turns purchase updates
 * into PurchaseResult values on a shared flow. launchBillingFlow, queryActivePurchases and
 * acknowledgePurchase all first call waitForReady, which waits on isClientReady with a timeout. A
 * mutex guards the check-and-create of the client.
 */
package ch.renridex.drivehub.entitlement.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import ch.renridex.drivehub.system.LogManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The instance keeps a Context, but the constructor is private and getInstance passes only the
 * application context into it.
 */
@SuppressLint("StaticFieldLeak")
class BillingManager private constructor(
    private val context: Context,
    private val logManager: LogManager? = null,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
) {
    companion object {
        const val PRODUCT_ID_PRO = "drivehub_pro"
        const val PRODUCT_TYPE = "inapp"

        /**
         * Volatile, so a thread reading this outside the synchronized block sees a fully published
         * instance.
         */
        @Volatile
        private var cachedInstance: BillingManager? = null

        /**
         * Only the first successful call builds the instance. Later calls return it and ignore
         * their own logManager and scope, so whichever caller comes first decides logging and the
         * coroutine scope.
         */
        fun getInstance(
            context: Context,
            logManager: LogManager? = null,
            scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
        ): BillingManager {
            // Double-checked locking: the fast path skips the lock once an instance exists, and
            // the second check inside the lock stops two racing threads from each building one.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: BillingManager(
                    context = context.applicationContext,
                    logManager = logManager,
                    scope = scope,
                ).also {
                    cachedInstance = it
                }
            }
        }
    }

    /**
     * Null until the connect coroutine builds a client or setBillingClient supplies one; every
     * later use reads it again and null-checks it.
     */
    private var billingClient: BillingClient? = null

    /**
     * Becomes true only when setup finishes with OK. It drops back to false on disconnect or on
     * any failed setup.
     */
    private val _isClientReady = MutableStateFlow(false)
    val isClientReady: StateFlow<Boolean> = _isClientReady.asStateFlow()

    /**
     * Starts true, so waitForReady keeps waiting until setup actually reports BILLING_UNAVAILABLE
     * and this turns false.
     */
    private val _billingAvailable = MutableStateFlow(true)
    val billingAvailable: StateFlow<Boolean> = _billingAvailable.asStateFlow()

    /**
     * Replay is zero, so a result emitted with no collector is lost. The one extra buffer slot
     * lets tryEmit succeed without suspending for a single slow collector, and the return value of
     * tryEmit is never checked.
     */
    private val _purchaseResult = MutableSharedFlow<PurchaseResult>(extraBufferCapacity = 1)
    val purchaseResult: SharedFlow<PurchaseResult> = _purchaseResult.asSharedFlow()

    private val _productDetails = MutableStateFlow<ProductDetails?>(null)
    val productDetailsFlow: StateFlow<ProductDetails?> = _productDetails.asStateFlow()

    /**
     * Starts true and turns false only after a product query finishes, with or without success. If
     * setup never succeeds, or the query returns early because the client is not ready, it stays
     * true.
     */
    private val _productDetailsLoading = MutableStateFlow(true)
    val productDetailsLoading: StateFlow<Boolean> = _productDetailsLoading.asStateFlow()

    private val mutex = Mutex()

    init {
        connectToBillingService()
    }

    // Replaces the billing client, e.g. with a preconfigured one.
    fun setBillingClient(client: BillingClient) {
        billingClient = client
    }

    private fun connectToBillingService() {
        // Runs on the scope given to getInstance, which by default is the main dispatcher with a
        // SupervisorJob, so one failing child does not cancel the others.
        scope.launch {
            mutex.withLock {
                // Even in this branch the code below still calls startConnection on the existing
                // client.
                if (billingClient?.isReady == true) {
                    _isClientReady.value = true
                } else {
                    // The listener maps every purchase update onto purchaseResult; purchases from
                    // launchBillingFlow reach callers only through here.
                    billingClient = BillingClient.newBuilder(context)
                        .setListener { billingResult, purchases ->
                            logManager?.service("Billing update: ${billingResult.responseCode}", "DEBUG")
                            when (billingResult.responseCode) {
                                BillingClient.BillingResponseCode.OK -> {
                                    // An OK response with a null purchase list is reported as a
                                    // user cancellation, not as an error.
                                    if (purchases != null) {
                                        for (purchase in purchases) {
                                            // Each purchase emits its own result. Any state other
                                            // than PURCHASED or PENDING becomes an Error carrying
                                            // the generic ERROR code.
                                            val result = when (purchase.purchaseState) {
                                                PurchaseState.PURCHASED -> PurchaseResult.Success(purchase)
                                                PurchaseState.PENDING -> PurchaseResult.Pending(purchase)
                                                else -> PurchaseResult.Error(
                                                    responseCode = BillingResponseCode.ERROR,
                                                    debugMessage = "Unrecognised purchase state: ${purchase.purchaseState}",
                                                )
                                            }
                                            _purchaseResult.tryEmit(result)
                                        }
                                    } else {
                                        _purchaseResult.tryEmit(PurchaseResult.UserCancelled)
                                    }
                                }
                                BillingClient.BillingResponseCode.USER_CANCELED -> {
                                    _purchaseResult.tryEmit(PurchaseResult.UserCancelled)
                                    logManager?.service("Purchase cancelled by user", "INFO")
                                }
                                else -> {
                                    val errCode = billingResult.responseCode
                                    val errMsg = billingResult.debugMessage
                                    _purchaseResult.tryEmit(PurchaseResult.Error(errCode, errMsg))
                                    logManager?.service("Purchase error: ${billingResult.responseCode} - ${billingResult.debugMessage}", "WARN")
                                }
                            }
                        }
                        .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build(),
                        )
                        .enableAutoServiceReconnection()
                        .build()
                }
            }

            // This runs after the mutex is released, so a connection attempt never holds the lock;
            // if no client exists the coroutine just ends.
            val client = billingClient ?: return@launch
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            _isClientReady.value = true
                            _billingAvailable.value = true
                            logManager?.service("Billing client ready", "DEBUG")
                            // queryProductDetails is a suspend function, so it needs a new
                            // coroutine from inside this plain callback.
                            scope.launch {
                                queryProductDetails()
                            }
                        }
                        // Marking billing unavailable makes waitForReady return false at once
                        // instead of waiting out its timeout.
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            _isClientReady.value = false
                            _billingAvailable.value = false
                            logManager?.service("Google Play Billing unavailable on this device", "WARN")
                            _purchaseResult.tryEmit(
                                PurchaseResult.Error(
                                    responseCode = billingResult.responseCode,
                                    debugMessage = "Google Play Billing not available on this device",
                                ),
                            )
                        }
                        else -> {
                            _isClientReady.value = false
                            logManager?.service("Billing setup failed: ${billingResult.responseCode}", "WARN")
                        }
                    }
                }

                // Loaded product details are kept across a disconnect; only readiness is cleared.
                override fun onBillingServiceDisconnected() {
                    _isClientReady.value = false
                    logManager?.service("Billing service disconnected, will retry", "WARN")
                }
            })
        }
    }

    private suspend fun queryProductDetails() {
        // Returns without touching _productDetailsLoading, so a not-ready client leaves the
        // loading flag true.
        val client = billingClient ?: run {
            logManager?.service("Cannot query product details: client not ready", "WARN")
            return
        }
        if (!client.isReady) {
            logManager?.service("Cannot query product details: client not ready", "WARN")
            return
        }

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID_PRO)
                        .setProductType(PRODUCT_TYPE)
                        .build(),
                ),
            )
            .build()

        try {
            val result = client.queryProductDetails(queryParams)
            // Only one product is requested, so the first entry is the only one expected; a null
            // or empty list counts as not found.
            val details = result.productDetailsList?.firstOrNull()
            _productDetails.value = details
            _productDetailsLoading.value = false
            if (details == null) {
                logManager?.service("Product $PRODUCT_ID_PRO not found in Play Store", "ERROR")
                // A missing product is stored as null and loading still ends, so the UI can tell
                // "not found" apart from "still loading".
                _purchaseResult.tryEmit(
                    PurchaseResult.Error(
                        responseCode = 4,
                        debugMessage = "Product $PRODUCT_ID_PRO not found in Play Store",
                    ),
                )
            } else {
                logManager?.service("Product details loaded for $PRODUCT_ID_PRO", "DEBUG")
            }
        } catch (e: Exception) {
            // Loading is cleared on failure too; any product details loaded earlier are left as
            // they were.
            _productDetailsLoading.value = false
            logManager?.service("Query product details failed: ${e.message}", "ERROR")
            _purchaseResult.tryEmit(
                PurchaseResult.Error(responseCode = 4, debugMessage = "Failed to load product details: ${e.message}"),
            )
        }
    }

    /**
     * Returns null when the purchase screen opens; the final outcome then arrives later on
     * purchaseResult through the listener. Local failures use code -1 and are both returned and
     * emitted. Errors from launchBillingFlow itself are only returned.
     */
    suspend fun launchBillingFlow(
        activity: Activity,
    ): PurchaseResult? {
        // Product details are checked first, so a call made before details load fails at once
        // without waiting for readiness.
        val details = productDetailsFlow.value ?: run {
            logManager?.service("Cannot launch billing: product details not loaded", "ERROR")
            val error = PurchaseResult.Error(responseCode = -1, debugMessage = "Product details not loaded")
            _purchaseResult.tryEmit(error)
            return error
        }

        if (!waitForReady()) {
            val error = PurchaseResult.Error(responseCode = -1, debugMessage = "Billing client not ready")
            _purchaseResult.tryEmit(error)
            return error
        }

        // billingClient is a mutable property, so it is copied into a local variable and checked
        // again before use.
        val client = billingClient
        if (client == null || !client.isReady) {
            val error = PurchaseResult.Error(responseCode = -1, debugMessage = "Billing client not ready")
            _purchaseResult.tryEmit(error)
            return error
        }

        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build()

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()

        val result = client.launchBillingFlow(activity, billingFlowParams)
        logManager?.service("Billing flow launched: responseCode=${result.responseCode}", "DEBUG")
        return when (result.responseCode) {
            BillingResponseCode.OK -> null
            BillingResponseCode.USER_CANCELED -> PurchaseResult.UserCancelled
            else -> PurchaseResult.Error(result.responseCode, result.debugMessage)
        }
    }

    /**
     * Runs on the IO dispatcher. It returns only PURCHASED items, so pending purchases are
     * dropped. An empty list means no purchase, a client that is not ready, or a failed query;
     * callers cannot tell these apart.
     */
    suspend fun queryActivePurchases(): List<Purchase> = withContext(Dispatchers.IO) {
        if (!waitForReady()) {
            logManager?.service("Cannot query purchases: client not ready", "WARN")
            return@withContext emptyList()
        }
        val client = billingClient ?: run {
            logManager?.service("Cannot query purchases: client not ready", "WARN")
            return@withContext emptyList()
        }
        if (!client.isReady) {
            logManager?.service("Cannot query purchases: client not ready", "WARN")
            return@withContext emptyList()
        }

        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(PRODUCT_TYPE)
            .build()

        try {
            val result = client.queryPurchasesAsync(queryParams)
            logManager?.service("Queried ${result.purchasesList.size} active purchases", "DEBUG")
            result.purchasesList.filter { it.purchaseState == PurchaseState.PURCHASED }
        } catch (e: Exception) {
            logManager?.service("Query purchases failed: ${e.message}", "ERROR")
            emptyList()
        }
    }

    suspend fun acknowledgePurchase(purchase: Purchase): Boolean = withContext(Dispatchers.IO) {
        if (!waitForReady()) return@withContext false
        val client = billingClient ?: return@withContext false
        if (!client.isReady) return@withContext false
        // A purchase that is already acknowledged returns true without a network call, so callers
        // can run this on every purchase they find.
        if (purchase.isAcknowledged) return@withContext true

        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Returns true only for an OK response; any other code or an exception gives false. The
        // purchase state is not checked here.
        try {
            val result = client.acknowledgePurchase(acknowledgeParams)
            val ok = result.responseCode == BillingResponseCode.OK
            if (ok) {
                logManager?.service("Purchase acknowledged: ${purchase.purchaseToken}", "DEBUG")
            } else {
                logManager?.service("Acknowledge failed: ${result.responseCode}", "WARN")
            }
            ok
        } catch (e: Exception) {
            logManager?.service("Acknowledge error: ${e.message}", "ERROR")
            false
        }
    }

    /**
     * The fast path returns true when the client is already ready, and false at once if billing
     * was reported unavailable. Otherwise it suspends until isClientReady turns true or timeoutMs
     * passes. For example, after a setup failure other than BILLING_UNAVAILABLE, the flag stays
     * false, so with the default 10_000 ms the call waits ten seconds and returns false. After the
     * wait, client.isReady is checked again, because the flag can be stale.
     */
    suspend fun waitForReady(timeoutMs: Long = 10_000L): Boolean {
        if (billingClient?.isReady == true) return true
        if (!_billingAvailable.value) return false
        return withTimeoutOrNull(timeoutMs) {
            isClientReady.first { it }
        } != null && billingClient?.isReady == true
    }
}
