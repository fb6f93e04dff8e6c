package com.midedor.app.security

import android.content.Context
import java.security.MessageDigest

/** Keeps the PIN (as a SHA-256 hash) and the biometric choice in SharedPreferences. */
class AppLockManager(context: Context) {
    private val prefs = context.getSharedPreferences("midedor_lock", Context.MODE_PRIVATE)

    fun isPinSet(): Boolean = prefs.contains(KEY_PIN)

    fun setPin(pin: String) = prefs.edit().putString(KEY_PIN, hash(pin)).apply()

    fun verifyPin(pin: String): Boolean = prefs.getString(KEY_PIN, null) == hash(pin)

    var isBiometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(value) = prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply()

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val KEY_PIN = "pin_hash"
        const val KEY_BIOMETRIC = "biometric_enabled"
    }
}
