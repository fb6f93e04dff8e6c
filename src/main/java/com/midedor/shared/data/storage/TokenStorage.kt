/*
 * Keeps the access and refresh tokens under two fixed keys in one private SharedPreferences file
 * that the factory opens; a getter returns null until its token is saved, and again after
 * clearAll.
 */
package com.midedor.shared.data.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the bearer tokens in SharedPreferences, so they outlive the process.
 */
class TokenStorage(private val prefs: SharedPreferences) {
    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)
    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)
    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    fun saveAccessToken(token: String) = prefs.edit().putString(KEY_ACCESS, token).apply()
    fun saveRefreshToken(token: String) = prefs.edit().putString(KEY_REFRESH, token).apply()
    fun clearAll() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}

class TokenStorageFactory(private val context: Context) {
    fun create(): TokenStorage =
        TokenStorage(context.getSharedPreferences("midedor_tokens", Context.MODE_PRIVATE))
}
