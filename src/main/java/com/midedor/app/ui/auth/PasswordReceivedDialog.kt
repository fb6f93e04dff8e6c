package com.midedor.app.ui.auth

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.midedor.shared.domain.model.PendingCredentials

/** Tells the user that the account is verified and a password was sent to them. */
@Composable
fun PasswordReceivedDialog(
    creds: PendingCredentials,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Аккаунт подтверждён") },
        text = { Text("Пароль отправлен на ваш e-mail или телефон. Войдите с ним.") },
        confirmButton = { TextButton(onClick = onDone) { Text("Готово") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
