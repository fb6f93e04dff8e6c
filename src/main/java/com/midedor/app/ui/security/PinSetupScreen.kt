/*
 * Runs a two-step PIN setup: the user types four digits, types them again, and a matching pair is
 * saved through AppLockViewModel. All progress lives in remembered state local to this screen.
 * firstPin holds the first entry, pin the digits being typed, error the last mismatch message, and
 * offerBiometrics switches the screen to the fingerprint prompt. onSuccess ends the flow, either
 * directly or through the skip button when biometrics are offered. onBiometricSetup runs after
 * biometrics are turned on.
 */
package com.midedor.app.ui.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.AppLockViewModel

/**
 * Enter a 4-digit PIN, repeat it, and it is saved; then biometrics are offered where the device
 * has them.
 */
@Composable
fun PinSetupScreen(
    viewModel: AppLockViewModel,
    onBiometricSetup: () -> Unit,
    onSuccess: () -> Unit,
) {
    var firstPin by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var offerBiometrics by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Once this flag is set the PIN pad is not drawn at all, because return@Column leaves the
        // content lambda after the two buttons.
        if (offerBiometrics) {
            Text("Входить по отпечатку пальца?", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            CalmButton("Включить", onClick = {
                viewModel.setBiometricEnabled(true)
                onBiometricSetup()
            }, style = CalmButtonStyle.PRIMARY)
            CalmButton("Пропустить", onClick = onSuccess, style = CalmButtonStyle.TEXT)
            return@Column
        }
        Text(
            if (firstPin == null) "Придумайте PIN-код" else "Повторите PIN-код",
            style = MaterialTheme.typography.headlineSmall,
        )
        error?.let { Text(it, color = CalmColors.error) }
        PinDots(filled = pin.length, total = 4)
        NumberPad(
            onDigit = { digit ->
                if (pin.length < 4) {
                    // Typing the next digit clears an earlier mismatch message, and the length
                    // check keeps pin at four digits at most.
                    error = null
                    pin += digit
                }
                if (pin.length == 4) {
                    val first = firstPin
                    // Example: 1234 then 1234 saves the PIN. 1234 then 1243 shows the mismatch
                    // error and drops firstPin, so the user starts again from the first entry.
                    when {
                        first == null -> firstPin = pin
                        first == pin -> {
                            viewModel.savePin(pin)
                            if (viewModel.isBiometricAvailable()) offerBiometrics = true else onSuccess()
                        }
                        else -> {
                            error = "PIN-коды не совпадают"
                            firstPin = null
                        }
                    }
                    // Every completed four-digit entry empties pin whichever branch ran, so the
                    // dots reset for the next entry.
                    pin = ""
                }
            },
            onBackspace = { pin = pin.dropLast(1) },
            onBiometric = null,
        )
    }
}
