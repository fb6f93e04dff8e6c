/*
 * Tracks app-lock state for the UI on top of AppLockManager, which stores the PIN and the
 * biometric setting. An action that changes stored data writes to the manager first, then replaces
 * uiState with a copy.
 */
package com.midedor.app.viewmodel

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.midedor.app.security.AppLockManager

data class AppLockUiState(
    val isLocked: Boolean = false,
    val isPinSet: Boolean = false,
    val isBiometricEnabled: Boolean = false,
    val pinError: String? = null,
)

/**
 * The app starts locked while a PIN is set; the right PIN or a biometric success unlocks it.
 */
class AppLockViewModel(
    private val appLockManager: AppLockManager,
    private val context: Context,
) : ViewModel() {

    /**
     * The lock state comes from the stored PIN at creation: with a PIN set the view model starts
     * locked, and without one it starts unlocked.
     */
    var uiState by mutableStateOf(
        AppLockUiState(
            isLocked = appLockManager.isPinSet(),
            isPinSet = appLockManager.isPinSet(),
            isBiometricEnabled = appLockManager.isBiometricEnabled,
        )
    )
        private set

    fun validatePin(pin: String): Boolean {
        val valid = appLockManager.verifyPin(pin)
        // A wrong PIN leaves isLocked as it was and only sets the error text.
        uiState = if (valid) uiState.copy(isLocked = false, pinError = null)
        else uiState.copy(pinError = "Неверный PIN-код")
        return valid
    }

    fun onBiometricSuccess() {
        uiState = uiState.copy(isLocked = false, pinError = null)
    }

    fun clearPinError() {
        uiState = uiState.copy(pinError = null)
    }

    /**
     * Saving a PIN leaves isLocked unchanged, so setup does not lock the current session.
     */
    fun savePin(pin: String) {
        appLockManager.setPin(pin)
        uiState = uiState.copy(isPinSet = true)
    }

    fun setBiometricEnabled(enabled: Boolean) {
        appLockManager.isBiometricEnabled = enabled
        uiState = uiState.copy(isBiometricEnabled = enabled)
    }

    /** Whether the device has an enrolled fingerprint (or other strong biometric). */
    fun isBiometricAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
}
