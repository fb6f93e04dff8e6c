package com.midedor.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.AuthViewModel

/** Name and e-mail or phone; no password: an administrator issues it after verification. */
@Composable
fun RegisterScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onRegisterSuccess: () -> Unit,
) {
    val state = authViewModel.uiState
    var name by remember { mutableStateOf("") }
    var identifier by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { authViewModel.clearError() }
    LaunchedEffect(submitted, state.isLoading, state.isPending) {
        if (submitted && !state.isLoading && state.isPending && state.user != null) onRegisterSuccess()
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
        Text("Регистрация", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Имя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text("E-mail или телефон") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            "Пароль придёт после проверки аккаунта администратором.",
            style = MaterialTheme.typography.bodyMedium,
            color = CalmColors.textSecondary,
        )
        state.error?.let { Text(it, color = CalmColors.error) }
        CalmButton(
            text = "Создать аккаунт",
            onClick = {
                submitted = true
                authViewModel.register(name, identifier)
            },
            style = CalmButtonStyle.PRIMARY,
            enabled = name.isNotBlank() && identifier.isNotBlank() && !state.isLoading,
        )
    }
}
