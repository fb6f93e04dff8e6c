package com.midedor.app.security

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {
    /** Shows the system fingerprint prompt; a cancel or an error calls onFailure. */
    fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFailure()
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Вход в Midedor")
            .setSubtitle("Приложите палец к сканеру")
            .setNegativeButtonText("PIN-код")
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}
