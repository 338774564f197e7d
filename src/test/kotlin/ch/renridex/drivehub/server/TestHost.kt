package ch.renridex.drivehub.server

import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.entitlement.billing.BillingManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingProgramAvailabilityListener
import com.android.billingclient.api.BillingProgramReportingDetailsListener
import com.android.billingclient.api.BillingProgramReportingDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.LaunchExternalLinkParams
import com.android.billingclient.api.LaunchExternalLinkResponseListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import ch.renridex.drivehub.StartProgram
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import androidx.test.core.app.ApplicationProvider

/**
 * Test-only host parts: the Android keystore that Robolectric lacks, and a Play Billing client that
 * answers "drivehub_pro purchased" (the program's own billing stand-in answers unpaid; only tests
 * may pay).
 */
object TestHost {

    /**
     * A Play account that owns drivehub_pro, for the length of a test. Give it a lower rule order
     * than the Compose rule: it must answer before the main looper first runs, because the app's
     * start-up entitlement check waits for the billing client that is ready at that moment.
     */
    class PaidAccount : ExternalResource() {
        private val app get() = ApplicationProvider.getApplicationContext<DriveHubApplication>()
        override fun before() = payForPro(app)
        override fun after() = forgetPurchase(app)
    }

    /**
     * Runs the main looper until [stored] holds (a setting written from the UI has reached the
     * DataStore); the settings writes resume on the main thread, which a blocking wait would hold.
     */
    fun awaitStored(timeoutMs: Long = 5_000, stored: suspend () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!runBlocking { stored() }) {
            check(System.currentTimeMillis() < until) { "setting not stored within $timeoutMs ms" }
            StartProgram.runFor(Duration.ofMillis(100))
        }
    }

    /** Registers an "AndroidKeyStore" provider: AES keys kept in memory under their alias. */
    fun installAndroidKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * Hands BillingManager a client whose Play account holds a purchased, acknowledged drivehub_pro
     * and restores purchases, as "Restore Purchases" does; returns once the app counts as Pro.
     */
    fun payForPro(app: DriveHubApplication) {
        installAndroidKeyStore()
        app.container.billingManager.setBillingClient(PaidBillingClient())
        runBlocking { app.container.entitlementManager.restorePurchases() }
        val until = System.currentTimeMillis() + 5_000
        while (!app.container.entitlementManager.status.value.isPro && System.currentTimeMillis() < until) Thread.sleep(20)
        check(app.container.entitlementManager.status.value.isPro) { "restore did not unlock Pro" }
    }

    /**
     * Undoes payForPro for the tests that follow in this JVM: the BillingManager singleton (which
     * outlives the Application) is dropped, and the stored entitlement is set back to Free.
     */
    fun forgetPurchase(app: DriveHubApplication) {
        BillingManager::class.java.getDeclaredField("cachedInstance").apply { isAccessible = true }.set(null, null)
        runBlocking { app.container.entitlementCache.clearPro() }
    }

    private class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory Android keystore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    val keys = ConcurrentHashMap<String, SecretKey>()

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }

    private fun ok(code: Int = BillingClient.BillingResponseCode.OK): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).build()

    /** Answers like Play Billing for an account that bought and acknowledged drivehub_pro. */
    class PaidBillingClient : BillingClient() {
        private val purchase = Purchase(
            """{"orderId":"GPA.test-1","packageName":"ch.renridex.drivehub","productId":"drivehub_pro",
               |"purchaseTime":1767225600000,"purchaseState":0,"purchaseToken":"test-token-1","quantity":1,
               |"acknowledged":true}""".trimMargin(),
            "",
        )
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok())
        override fun endConnection() = Unit
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
            listener.onQueryPurchasesResponse(ok(), listOf(purchase))
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
            listener.onAcknowledgePurchaseResponse(ok())
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
            listener.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(emptyList(), emptyList()))
        override fun isFeatureSupported(feature: String) = ok(BillingResponseCode.FEATURE_NOT_SUPPORTED)
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = ok(BillingResponseCode.ITEM_ALREADY_OWNED)
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok(BillingResponseCode.FEATURE_NOT_SUPPORTED)
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok(BillingResponseCode.FEATURE_NOT_SUPPORTED)
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok(BillingResponseCode.FEATURE_NOT_SUPPORTED)
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
        override fun createBillingProgramReportingDetailsAsync(p: BillingProgramReportingDetailsParams, l: BillingProgramReportingDetailsListener) = throw UnsupportedOperationException()
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = throw UnsupportedOperationException()
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
        override fun isBillingProgramAvailableAsync(program: Int, l: BillingProgramAvailabilityListener) = throw UnsupportedOperationException()
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()
        override fun launchExternalLink(a: Activity, p: LaunchExternalLinkParams, l: LaunchExternalLinkResponseListener) = throw UnsupportedOperationException()
    }
}

/** Waits until a node showing [text] exists (e.g. after a network round trip). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}

/** Taps the node showing [text], as a user would, once it is there and enabled. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    waitForIdle()
    onNodeWithText(text).assertIsEnabled().performClick()
}

/** Taps the node described as [description] (icon buttons). */
fun ComposeTestRule.tapIcon(description: String) {
    waitUntil(10_000) { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
    onNodeWithContentDescription(description).performClick()
}

/** From the launcher: "Edit layout", then the editor bar's Settings button, to the settings root. */
fun ComposeTestRule.openSettingsFromLauncher() {
    tap("Edit layout")
    tapIcon("Settings")
    waitForText("Vehicle & OBD")
}

/** Scrolls the screen's list to the entry showing [text] and taps it. */
fun ComposeTestRule.scrollToAndTap(text: String) {
    waitForIdle()
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    tap(text)
}
