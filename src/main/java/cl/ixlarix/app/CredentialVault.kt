/*
 * Encrypts a username, password and code as JSON with AES-GCM under a separate Android Keystore
 * key for each access target, and keeps the result in private shared preferences under an entry
 * per target. save writes, load reads and decrypts, and clear removes the entry. Both save and
 * load create the key on first use through getOrCreateSecretKey. A decrypt or parse failure in
 * load wipes the stored entry, so the next save starts fresh.
 */
package cl.ixlarix.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object CredentialVault {
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val AES_MODE = "AES/GCM/NoPadding"
    private const val PREFS_SECURITY = "sp_security"
    private const val PREF_CREDENTIAL_PREFIX = "saved_login_"
    private const val KEY_ALIAS_PREFIX = "sp_login_"

    /**
     * Does nothing when the trimmed username or the password is empty; the password is kept
     * untrimmed while username and code are trimmed.
     */
    fun save(context: Context, target: AccessTarget, username: String, password: String, code: String = "") {
        val cleanUser = username.trim()
        val cleanCode = code.trim()
        if (cleanUser.isEmpty() || password.isEmpty()) return

        val json = JSONObject()
            .put("username", cleanUser)
            .put("password", password)
            .put("code", cleanCode)
            .toString()

        val cipher = Cipher.getInstance(AES_MODE).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(target))
        }
        // No IV is passed to init, so the cipher generates its own; it must be read back here and
        // stored beside the ciphertext because load needs it to decrypt.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        // Stored as "<base64 iv>:<base64 ciphertext>"
        val payload = "${encode(iv)}:${encode(encrypted)}"
        prefs(context).edit().putString(prefKey(target), payload).apply()
    }

    fun load(context: Context, target: AccessTarget): SavedLoginCredentials? {
        val raw = prefs(context).getString(prefKey(target), "").orEmpty()
        // A missing, blank or colon-free value means nothing usable is saved, and returns null
        // without touching storage.
        if (raw.isBlank() || !raw.contains(':')) return null
        // With limit 2, everything after the first colon is kept as the ciphertext part.
        val parts = raw.split(':', limit = 2)
        if (parts.size != 2) return null

        return runCatching {
            val iv = decode(parts[0])
            val data = decode(parts[1])
            val cipher = Cipher.getInstance(AES_MODE).apply {
                // A wrong key or altered data makes doFinal throw, which lands in getOrElse and
                // clears the entry.
                init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(target), GCMParameterSpec(128, iv))
            }
            val decoded = String(cipher.doFinal(data), Charsets.UTF_8)
            val json = JSONObject(decoded)
            val username = json.optString("username").trim()
            val password = json.optString("password")
            val code = json.optString("code").trim()
            // Decrypted data without a username or password gives null but, unlike a thrown error,
            // leaves the entry in place.
            if (username.isNotEmpty() && password.isNotEmpty()) SavedLoginCredentials(username, password, code) else null
        }.getOrElse {
            clear(context, target)
            null
        }
    }

    fun clear(context: Context, target: AccessTarget) {
        prefs(context).edit().remove(prefKey(target)).apply()
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)

    private fun prefKey(target: AccessTarget): String = PREF_CREDENTIAL_PREFIX + target.key

    private fun keyAlias(target: AccessTarget): String = KEY_ALIAS_PREFIX + target.key

    private fun getOrCreateSecretKey(target: AccessTarget): SecretKey {
        // Loading with null opens the Keystore without a password; an existing key under the alias
        // is reused so earlier ciphertexts stay readable.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val alias = keyAlias(target)
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        // A new 256-bit GCM key with no padding is generated inside the Keystore only when the
        // alias has none yet.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * NO_WRAP keeps the Base64 on one line, so the colon-separated payload built in save splits
     * back cleanly in load.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
}
