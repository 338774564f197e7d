package ch.renridex.drivehub.server

import android.app.Activity
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.StartProgram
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
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.layoutserver.LayoutServer
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only host parts: the Android keystore that Robolectric lacks, a Play Billing client for an
 * account that owns (or does not own) drivehub_pro (the program's own billing stand-in answers
 * unpaid; only tests may pay), and helpers to use the screens as a user would.
 */
object TestHost {

    /** On a test method: the device's Play account owns Pro (or does not, yet). */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class PlayAccount(val ownsPro: Boolean)

    /**
     * Without [PlayAccount] on the test, the program's own billing stand-in answers (unpaid). With
     * it, a Play client answers, and an account owning Pro is restored before the test runs; [answer]
     * changes what the account owns, as a purchase made on another device would. Give the rule a
     * lower order than the Compose rule, so this happens before the activity starts.
     *
     * BillingManager is a singleton that outlives each test's Application, and the entitlement store
     * is shared by them too; so the Play client takes over only once the stand-in has answered the
     * check the Application started with, and is connected the way BillingManager connects its own;
     * after the test the stand-in is connected again, the Application's background work is stopped
     * and the stored entitlement is set back to Free.
     */
    class PlayAccountRule : TestRule {
        private var client: PlayBillingClient? = null

        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<DriveHubApplication>()
                val billing = app.container.billingManager
                installAndroidKeyStore()
                val account = description.getAnnotation(PlayAccount::class.java)
                if (account != null) {
                    (clientField.get(billing) as BillingClient?)?.let { standIn ->
                        // The Application's start-up check is still asking the stand-in, which answers
                        // (unpaid) once its service bind times out; restoring through it waits for that.
                        runBlocking { app.container.entitlementManager.restorePurchases() }
                        standIn.endConnection()
                    }
                    client = PlayBillingClient(account.ownsPro).also { billing.setBillingClient(it) }
                    connect(billing)
                    if (account.ownsPro) restore(app)
                }
                try {
                    base.evaluate()
                } finally {
                    if (account != null) {
                        clientField.set(billing, null)
                        connect(billing)
                    }
                    app.container.applicationScope.cancel()
                    runBlocking { app.container.entitlementCache.clearPro() }
                }
            }
        }

        fun answer(ownsPro: Boolean) {
            checkNotNull(client) { "the test has no @PlayAccount" }.ownsPro = ownsPro
        }

        private val clientField = BillingManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }

        private fun connect(billing: BillingManager) {
            BillingManager::class.java.getDeclaredMethod("connectToBillingService").apply { isAccessible = true }.invoke(billing)
            StartProgram.runFor(Duration.ofMillis(300))
        }

        private fun restore(app: DriveHubApplication) {
            runBlocking { app.container.entitlementManager.restorePurchases() }
            val until = System.currentTimeMillis() + 5_000
            while (!app.container.entitlementManager.status.value.isPro && System.currentTimeMillis() < until) Thread.sleep(20)
            check(app.container.entitlementManager.status.value.isPro) { "restore did not unlock Pro" }
        }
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

    private class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory Android keystore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    private val keys = ConcurrentHashMap<String, SecretKey>()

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
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }

    private fun ok(code: Int = BillingClient.BillingResponseCode.OK): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).build()

    /** Answers like Play Billing for an account that has (or has not) bought and acknowledged drivehub_pro. */
    class PlayBillingClient(@Volatile var ownsPro: Boolean) : BillingClient() {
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
            listener.onQueryPurchasesResponse(ok(), if (ownsPro) listOf(purchase) else emptyList())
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
    try {
        waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; the screen holds:\n" + onAllNodes(isRoot()).onFirst().printToString(30), e)
    }
}

/** Taps the node showing [text], as a user would (scrolled into view first), once it is there and enabled. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    waitForIdle()
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
        onNodeWithText(text).performScrollTo()
    }
    onNodeWithText(text).assertIsEnabled().performClick()
}

/** Replaces the text of the field labelled [label], as a user typing over it. */
fun ComposeTestRule.typeInto(label: String, text: String) {
    waitForText(label)
    waitForIdle()
    onNodeWithText(label).performTextReplacement(text)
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

/** Another device talking to the server over HTTP, registered with a pairing code of its own. */
class OtherDevice(private val server: LayoutServer) {
    private val token: String = run {
        val (status, body) = send("POST", "/api/v2/auth/device/register", buildJsonObject {
            put("pairingCode", server.issuePairingCode()); put("deviceId", "android-other"); put("deviceName", "Other head unit")
        }, token = null)
        check(status == 200) { "other device not registered: $status $body" }
        Json.parseToJsonElement(body).jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    fun send(method: String, path: String, body: JsonObject? = null): Pair<Int, String> = send(method, path, body, token)

    private fun send(method: String, path: String, body: JsonObject?, token: String?): Pair<Int, String> {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null || method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write((body?.toString() ?: "").toByteArray()) }
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: ""
        return status to text
    }
}
