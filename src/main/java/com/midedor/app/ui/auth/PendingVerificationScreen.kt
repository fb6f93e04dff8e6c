package com.midedor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmColors

/**
 * Waits for an administrator's verification while the status polling runs. The move on to Feed
 * once verified is made by MainNavigation, which watches the sign-in state.
 */
@Composable
fun PendingVerificationScreen(
    onVerified: () -> Unit,
    onLogout: () -> Unit,
    onStartPolling: () -> Unit,
    onStopPolling: () -> Unit,
) {
    DisposableEffect(Unit) {
        onStartPolling()
        onDispose { onStopPolling() }
    }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Аккаунт на проверке", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(
            "Администратор проверит ваш аккаунт. После этого пароль придёт на ваш e-mail или телефон.",
            style = MaterialTheme.typography.bodyLarge,
            color = CalmColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        CalmButton(text = "Выйти", onClick = onLogout, style = CalmButtonStyle.SECONDARY)
    }
}
