/*
 * Shows a full-screen PIN entry that unlocks the app through AppLockViewModel. Typed digits live
 * in local Compose state, and once four are entered validatePin decides between calling onUnlocked
 * and clearing the entry, with error text coming back through uiState.pinError. When biometrics
 * are enabled and the context is a FragmentActivity, BiometricHelper.authenticate runs once on
 * first composition and again from the number pad, and success calls onBiometricSuccess before
 * onUnlocked. If the state is already unlocked, onUnlocked runs during composition and nothing is
 * drawn.
 */
package com.midedor.app.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import com.midedor.app.security.BiometricHelper
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.dmSerifDisplay
import com.midedor.app.viewmodel.AppLockViewModel

/**
 * PIN Lock Screen.
 *
 * Asks for the 4-digit PIN; if biometrics are enabled, tries them on first
 * appearance and offers them on the number pad.
 */
@Composable
fun PinLockScreen(
    appLockViewModel: AppLockViewModel,
    onUnlocked: () -> Unit
) {
    val colors = CalmSpeechTheme.colors
    val state = appLockViewModel.uiState
    // The remembered value survives recomposition but not leaving composition; it is the only
    // record of typed digits, and PinDots shows just its length.
    var currentPin by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Biometric prompts need a FragmentActivity; for any other context this is null and both
    // biometric paths are skipped, leaving PIN entry only.
    val activity = context as? FragmentActivity

    // Show biometric option on the number pad if enabled
    val showBiometricOption = state.isBiometricEnabled

    // Auto-trigger biometric if enabled and available (only on first appearance)
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once per entry into composition and keeps the state it
        // captured then, so turning biometrics on later does not start another automatic prompt.
        if (state.isBiometricEnabled && activity != null) {
            BiometricHelper.authenticate(
                activity = activity,
                onSuccess = {
                    appLockViewModel.onBiometricSuccess()
                    onUnlocked()
                },
                onFailure = { /* user can try PIN */ }
            )
        }
    }

    // onUnlocked is called straight from composition, on each recomposition that sees isLocked
    // false, and the early return skips the whole layout.
    if (!state.isLocked) {
        // Already unlocked — don't render anything
        onUnlocked()
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))

        // Lock icon
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = colors.primary
        )

        Spacer(Modifier.height(24.dp))

        // Title
        Text(
            text = "Введите PIN-код",
            color = colors.textPrimary,
            fontSize = 26.sp,
            fontFamily = dmSerifDisplay,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(8.dp))

        // Subtitle
        Text(
            text = "Для доступа к приложению",
            color = colors.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )

        // Error
        state.pinError?.let { error ->
            Spacer(Modifier.height(12.dp))
            // The spacer above is emitted only with an error, so the dots and pad shift down while
            // a message is shown.
            Text(
                text = error,
                color = CalmColors.error,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(40.dp))

        // PIN dots
        PinDots(filled = currentPin.length, total = 4)

        // The weighted spacer takes all remaining height, pushing the number pad to the bottom.
        Spacer(Modifier.weight(1f))

        // Number pad
        NumberPad(
            onDigit = { digit ->
                if (currentPin.length < 4) {
                    // Clearing on each digit keeps a failed attempt's message visible until the
                    // next digit is typed.
                    appLockViewModel.clearPinError()
                    currentPin += digit
                    // With "123" typed, tapping 4 gives "1234" and validation runs; failure resets
                    // to "" so the dots show 0 of 4, while taps past four are ignored by the outer
                    // check.
                    if (currentPin.length == 4) {
                        val success = appLockViewModel.validatePin(currentPin)
                        if (success) {
                            onUnlocked()
                        } else {
                            // Error shown by ViewModel; reset PIN
                            currentPin = ""
                        }
                    }
                }
            },
            onBackspace = {
                if (currentPin.isNotEmpty()) {
                    // Removes the newest digit, so "12" becomes "1"; on an empty PIN the tap does
                    // nothing.
                    currentPin = currentPin.dropLast(1)
                }
            },
            onBiometric = if (showBiometricOption && activity != null) {
                {
                    // A failed or cancelled prompt leaves the typed digits and the screen
                    // unchanged.
                    BiometricHelper.authenticate(
                        activity = activity,
                        onSuccess = {
                            appLockViewModel.onBiometricSuccess()
                            onUnlocked()
                        },
                        onFailure = { /* stay on PIN screen */ }
                    )
                }
            } else null
        )

        Spacer(Modifier.height(32.dp))
    }
}
