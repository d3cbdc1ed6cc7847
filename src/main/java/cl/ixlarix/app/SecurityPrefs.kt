/*
 * Stores device-level security settings in the private "sp_security" preferences file. These are a
 * biometric flag for each AccessTarget, a random device id created on first use, and the last
 * AccessTarget used. Every accessor opens the same file, and each setter writes with apply().
 * Biometric flags default to false, and the last target defaults to the CLIENTES key.
 */
package cl.ixlarix.app

import android.content.Context
import java.util.UUID

object SecurityPrefs {
  private const val PREFS_SECURITY = "sp_security"
  private const val KEY_DEVICE_ID = "device_id"
  private const val KEY_LAST_ACCESS_TARGET = "last_access_target"

  fun isBiometricEnabled(context: Context, target: AccessTarget): Boolean {
    val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
    // Targets that were never set read as disabled.
    return prefs.getBoolean(keyFor(target), false)
  }

  fun setBiometricEnabled(context: Context, target: AccessTarget, enabled: Boolean) {
    val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
    prefs.edit().putBoolean(keyFor(target), enabled).apply()
  }

  fun getOrCreateDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
    // A missing or blank stored value counts as absent, so a new UUID is generated and saved.
    // Later calls return the saved value.
    val current = prefs.getString(KEY_DEVICE_ID, "").orEmpty().trim()
    if (current.isNotEmpty()) return current
    val generated = UUID.randomUUID().toString()
    prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
    return generated
  }

  fun getLastAccessTarget(context: Context): AccessTarget {
    val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
    // Falls back to the CLIENTES key when nothing has been saved yet.
    val raw = prefs.getString(KEY_LAST_ACCESS_TARGET, AccessTarget.CLIENTES.key)
    return AccessTarget.fromKey(raw)
  }

  fun setLastAccessTarget(context: Context, target: AccessTarget) {
    val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
    prefs.edit().putString(KEY_LAST_ACCESS_TARGET, target.key).apply()
  }

  /**
   * Builds a separate boolean entry for each target, e.g. key "x" becomes "biometric_x".
   */
  private fun keyFor(target: AccessTarget): String = "biometric_${target.key}"
}
