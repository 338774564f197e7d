/*
 * Keeps a device ID, an install ID and an access token for the layout API in a DataStore, with the
 * token encrypted under an AES-GCM key held in the Android Keystore. Every public suspend method
 * runs under one Mutex, so reads, registration and token writes never interleave. The private
 * "Unlocked" helpers expect the caller to already hold that lock. getAccessToken decrypts the
 * stored token and checks it against the identity endpoint; if it cannot be decrypted it is
 * removed, and if it is rejected the code auto-registers and stores a fresh encrypted token.
 */
package ch.renridex.drivehub.data.remote

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LayoutAuthRepository(
    private val context: Context,
    private val apiClient: LayoutApiClient
) {
    private val dataStore = context.applicationContext.layoutAuthDataStore
    /**
     * kotlinx Mutex is not reentrant, so code inside a locked block must call the Unlocked
     * helpers; calling a public method there would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun getDeviceId(): String = mutex.withLock {
        // A blank stored ID counts as missing here and is overwritten with a new one.
        val existingId = dataStore.data.map { it[DEVICE_ID_KEY] }.first()
        if (!existingId.isNullOrBlank()) {
            return@withLock existingId
        }

        val newId = createDeviceId()
        dataStore.edit { prefs -> prefs[DEVICE_ID_KEY] = newId }
        newId
    }

    suspend fun getAccessToken(): String? = mutex.withLock {
        val stored = dataStore.data.map { it[ACCESS_TOKEN_KEY] }.first()
        if (stored == null) {
            return@withLock null
        }

        // Any failure (bad Base64, a payload under 12 bytes, a missing or regenerated key, a tag
        // mismatch) becomes null. The entry is then removed, so later calls return null without
        // decrypting until a new token is stored.
        val decrypted = runCatching { decrypt(stored) }.getOrNull()
        if (decrypted == null) {
            Log.w("LayoutAuthRepository", "Stored access token could not be decrypted, clearing it.")
            dataStore.edit { prefs -> prefs.remove(ACCESS_TOKEN_KEY) }
            return@withLock null
        }

        // A thrown exception, such as a network error, is treated the same as a rejected token;
        // any non-Success result leads on to auto-registration.
        val identity = try {
            apiClient.getIdentity(decrypted)
        } catch (e: Exception) {
            null
        }
        if (identity is LayoutApiResult.Success) {
            return@withLock decrypted
        }

        Log.w("LayoutAuthRepository", "Stored access token is invalid, attempting auto-registration.")
        // If auto-registration fails, the call returns null and the old encrypted token stays
        // stored, because autoRegisterUnlocked writes only on Success.
        val registration = runCatching { autoRegisterUnlocked() }.getOrNull()
        if (registration is LayoutApiResult.Success) {
            registration.data.accessToken
        } else {
            null
        }
    }

    /**
     * The token is saved before the identity check, so it stays stored even when verification then
     * fails.
     */
    suspend fun register(pairingCode: String, deviceName: String): LayoutApiResult<DeviceIdentityResponse> =
        mutex.withLock {
            val deviceId = getDeviceIdUnlocked()
            val registration = apiClient.registerDevice(
                DeviceRegistrationRequest(
                    pairingCode = pairingCode,
                    deviceId = deviceId,
                    deviceName = deviceName
                )
            )

            return@withLock when (registration) {
                is LayoutApiResult.Success -> {
                    dataStore.edit { prefs ->
                        prefs[ACCESS_TOKEN_KEY] = encrypt(registration.data.accessToken)
                    }
                    val identity = apiClient.getIdentity(registration.data.accessToken)
                    // Turns the identity result into the DeviceIdentityResponse result type;
                    // Conflict, NotFound and any other case become Error(-1).
                    when (identity) {
                        is LayoutApiResult.Success -> LayoutApiResult.Success(identity.data)
                        is LayoutApiResult.Unauthorized -> LayoutApiResult.Unauthorized
                        is LayoutApiResult.Error, is LayoutApiResult.Exception -> identity
                        else -> LayoutApiResult.Error(-1, "Unable to verify device registration")
                    }
                }
                else -> mapFailure(registration)
            }
        }

    /**
     * Removes all three keys, including the device and install IDs, so both are generated again
     * next time. The Keystore key is left in place.
     */
    suspend fun clear(): Preferences = mutex.withLock {
        dataStore.edit { prefs -> prefs.clear() }
    }

    suspend fun autoRegister(): LayoutApiResult<DeviceRegistrationResponse> = mutex.withLock {
        autoRegisterUnlocked()
    }

    private suspend fun autoRegisterUnlocked(): LayoutApiResult<DeviceRegistrationResponse> {
        val deviceId = getDeviceIdUnlocked()
        val appContext = context.applicationContext
        val packageInfo = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: Exception) {
            null
        }
        // longVersionCode exists from API 28; older releases use versionCode. If the package
        // lookup fails, the version is "unknown".
        val appVersion = packageInfo?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                it.versionCode.toString()
            }
        } ?: "unknown"
        val installId = getInstallId()
        val result = apiClient.autoRegisterDevice(
            AutoRegistrationRequest(
                deviceId = deviceId,
                deviceName = getDeviceName(),
                packageName = appContext.packageName,
                appVersion = appVersion,
                installId = installId,
                deviceModel = Build.MODEL
            )
        )

        if (result is LayoutApiResult.Success) {
            dataStore.edit { prefs ->
                prefs[ACCESS_TOKEN_KEY] = encrypt(result.data.accessToken)
            }
        }

        return result
    }

    /**
     * Unlike getDeviceId, any non-null value is returned here, even a blank one.
     */
    private suspend fun getDeviceIdUnlocked(): String {
        val existingId = dataStore.data.map { it[DEVICE_ID_KEY] }.first()
        if (existingId != null) {
            return existingId
        }

        val newId = createDeviceId()
        dataStore.edit { prefs -> prefs[DEVICE_ID_KEY] = newId }
        return newId
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
        // No IV is passed to init, so the cipher creates one, and cipher.iv reads it back for the
        // payload.
        val cipherText = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Stored payload: 12-byte GCM IV followed by the ciphertext.
        val payload = ByteBuffer.allocate(cipherText.size + 12)
            .put(cipher.iv)
            .put(cipherText)
            .array()
        return Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val payload = Base64.decode(value, Base64.NO_WRAP)
        // A 40-byte payload splits into a 12-byte IV and 28 bytes of ciphertext. The last 16 of
        // those bytes are the 128-bit tag, leaving 12 bytes of plaintext.
        val iv = payload.copyOfRange(0, 12)
        val cipherText = payload.copyOfRange(12, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getSecretKey(),
            GCMParameterSpec(128, iv)
        )
        return cipher.doFinal(cipherText).toString(Charsets.UTF_8)
    }

    private fun createDeviceId(): String {
        // ANDROID_ID may be null or blank; the random-UUID fallback changes on every call and
        // stays stable only because callers store the result.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return if (!androidId.isNullOrBlank()) {
            "android-$androidId"
        } else {
            "android-${UUID.randomUUID()}"
        }
    }

    /**
     * Has no lock of its own; it is only called from autoRegisterUnlocked, which runs while a
     * caller holds the mutex.
     */
    private suspend fun getInstallId(): String {
        val existing = dataStore.data.map { it[INSTALL_ID_KEY] }.first()
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val value = UUID.randomUUID().toString()
        dataStore.edit { prefs -> prefs[INSTALL_ID_KEY] = value }
        return value
    }

    private fun getDeviceName(): String {
        // trim only removes spaces at the ends, for example when the manufacturer is empty.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    private fun getSecretKey(): SecretKey {
        // The AndroidKeyStore must be loaded with null before lookups. If the key is missing, a
        // new one is made, and tokens encrypted under the old key then fail to decrypt.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let {
            return it
        }

        val generator = KeyGenerator.getInstance(KEY_ALGORITHM, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * Rebuilds a failure of any payload type as a DeviceIdentityResponse result. Success is never
     * passed in by register, but if it were, it would become Error(-1).
     */
    private fun <T> mapFailure(result: LayoutApiResult<T>): LayoutApiResult<DeviceIdentityResponse> {
        return when (result) {
            is LayoutApiResult.Error -> LayoutApiResult.Error(result.code, result.message)
            is LayoutApiResult.Exception -> LayoutApiResult.Exception(result.e)
            LayoutApiResult.Unauthorized -> LayoutApiResult.Unauthorized
            LayoutApiResult.Conflict -> LayoutApiResult.Conflict
            LayoutApiResult.NotFound -> LayoutApiResult.NotFound
            is LayoutApiResult.Success -> LayoutApiResult.Error(-1, "Unexpected registration result")
        }
    }

    private companion object {
        /**
         * Names of the DataStore entries; changing them leaves values stored under the old names
         * unread.
         */
        val DEVICE_ID_KEY = stringPreferencesKey("device_id")
        val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        val INSTALL_ID_KEY = stringPreferencesKey("install_id")
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALGORITHM = "AES"
        const val KEY_ALIAS = "DriveHubLayoutAuth"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
