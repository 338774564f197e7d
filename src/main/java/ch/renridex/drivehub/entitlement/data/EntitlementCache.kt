/*
 * Stores the app's free or Pro entitlement in a preferences DataStore, keeping the purchase token
 * only as AES-GCM ciphertext under an Android Keystore key. Writers go through DataStore edit and
 * return the updated Preferences snapshot. The one-shot getters read the current snapshot with
 * first(). Writers and one-shot getters share one Mutex, while the status Flow reads without it.
 * The token goes through encrypt in setPro and decrypt in getProPurchaseToken, and both call
 * getSecretKey, which creates the key on first use.
 */
package ch.renridex.drivehub.entitlement.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ch.renridex.drivehub.entitlement.model.EntitlementStatus
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists entitlement status with AES-GCM encryption (Android Keystore) for the purchase token.
 * Writes and one-shot reads are serialized through a mutex.
 */
class EntitlementCache(private val context: Context) {
    /**
     * The DataStore comes from the application context, so every instance shares one store, but
     * each instance has its own mutex and locks only its own calls.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.entitlementDataStore
    private val mutex = Mutex()

    /**
     * Reads the current entitlement status as a Flow.
     */
    val status: Flow<EntitlementStatus> = dataStore.data.map { prefs ->
        if (prefs[Keys.entitlementStatus] == "pro") {
            EntitlementStatus.Pro
        } else {
            EntitlementStatus.Free
        }
    }

    /**
     * Sets the entitlement status.
     */
    suspend fun setStatus(status: EntitlementStatus): Preferences {
        return mutex.withLock {
            dataStore.edit { prefs ->
                val statusString = if (status is EntitlementStatus.Pro) "pro" else "free"
                prefs[Keys.entitlementStatus] = statusString
            }
        }
    }

    /**
     * Sets Pro status with timestamp, source, and optional Google Play metadata.
     */
    suspend fun setPro(
        grantedAt: Long = System.currentTimeMillis(),
        source: String = "google_play",
        purchaseToken: String? = null,
        acknowledged: Boolean = true,
    ): Preferences {
        return mutex.withLock {
            dataStore.edit { prefs ->
                prefs[Keys.entitlementStatus] = "pro"
                prefs[Keys.proGrantedAt] = grantedAt
                prefs[Keys.proSource] = source
                // A null token leaves any earlier stored token in place instead of erasing it.
                if (purchaseToken != null) {
                    prefs[Keys.proPurchaseToken] = encrypt(purchaseToken)
                }
                prefs[Keys.proAcknowledged] = acknowledged
            }
        }
    }

    /**
     * Clears Pro entitlement status.
     */
    suspend fun clearPro(): Preferences {
        return mutex.withLock {
            dataStore.edit { prefs ->
                prefs[Keys.entitlementStatus] = "free"
                // Keys are overwritten with empty values rather than removed, so getSource returns
                // "" and getGrantedAt returns 0 after this call.
                prefs[Keys.proGrantedAt] = 0L
                prefs[Keys.proSource] = ""
                prefs[Keys.proPurchaseToken] = ""
                prefs[Keys.proAcknowledged] = false
            }
        }
    }

    suspend fun getProPurchaseToken(): String? {
        mutex.withLock {
            // The token is decrypted while the lock is held, and a decryption failure propagates
            // to the caller. A blank decrypted result is also turned into null.
            return dataStore.data.map { prefs ->
                val token = prefs[Keys.proPurchaseToken]
                // A cleared token is stored as an empty string and cannot be decrypted
                token?.takeIf { it.isNotBlank() }?.let { decrypt(it) }
            }.first().takeIf { !it.isNullOrBlank() }
        }
    }

    suspend fun isProAcknowledged(): Boolean {
        mutex.withLock {
            return dataStore.data.map { prefs ->
                prefs[Keys.proAcknowledged] ?: false
            }.first()
        }
    }

    /**
     * This returns null only when no source was ever written or after clearAll.
     */
    suspend fun getSource(): String? {
        mutex.withLock {
            return dataStore.data.map { prefs ->
                prefs[Keys.proSource]
            }.first()
        }
    }

    suspend fun getGrantedAt(): Long {
        mutex.withLock {
            return dataStore.data.map { prefs ->
                prefs[Keys.proGrantedAt] ?: 0L
            }.first()
        }
    }

    suspend fun clearAll(): Preferences {
        return mutex.withLock {
            // Removing every key makes the getters fall back to their defaults: false, null and 0.
            dataStore.edit { it.clear() }
        }
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
        // The cipher creates a fresh IV on init, and it is stored in front of the ciphertext so
        // decrypt can recover it.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // For example, a 20-byte token becomes 36 bytes, since doFinal appends a 16-byte tag.
        // Adding the 12-byte IV gives 48 bytes, which encode to 64 Base64 characters.
        val combined = ByteBuffer.allocate(iv.size + encrypted.size)
            .put(iv)
            .put(encrypted)
            .array()
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val decoded = Base64.decode(value, Base64.NO_WRAP)
        // The layout must match encrypt: the first IV_SIZE bytes are the IV and the rest are
        // ciphertext plus tag.
        val iv = decoded.copyOfRange(0, IV_SIZE)
        val encrypted = decoded.copyOfRange(IV_SIZE, decoded.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length is 128 bits, matching the tag doFinal appended when encrypting. A changed
        // or wrong-key input fails the tag check.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
        val decrypted = cipher.doFinal(encrypted)
        return String(decrypted, Charsets.UTF_8)
    }

    private fun getSecretKey(): SecretKey {
        // The AndroidKeyStore must be loaded before it can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // The key is reused by alias. If it is deleted, a new key is generated and stored tokens
        // can no longer be decrypted.
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * These strings are the on-disk preference names. Renaming one leaves existing stored values
     * unread.
     */
    private object Keys {
        val entitlementStatus = stringPreferencesKey("entitlement_status")
        val proGrantedAt = longPreferencesKey("pro_granted_at")
        val proSource = stringPreferencesKey("pro_source")
        val proPurchaseToken = stringPreferencesKey("pro_purchase_token")
        val proAcknowledged = booleanPreferencesKey("pro_acknowledged")
    }

    private companion object {
        const val KEY_ALIAS = "DriveHubEntitlement"
        const val KEY_ALGORITHM = "AES"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * This must equal the IV length the cipher produces, because only decrypt relies on it.
         */
        const val IV_SIZE = 12
    }
}

/**
 * DataStore extension scoped to the entitlement preferences file.
 *
 * The delegate creates the DataStore once and reuses it for every access.
 */
internal val Context.entitlementDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "entitlement_prefs")
