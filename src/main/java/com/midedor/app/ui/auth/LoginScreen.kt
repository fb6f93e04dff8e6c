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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.AuthViewModel

/** E-mail or phone and password; leads on only after the login started here completes. */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onNeedVerification: () -> Unit,
    onNavigateToRegister: () -> Unit,
) {
    val state = authViewModel.uiState
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { authViewModel.clearError() }
    LaunchedEffect(submitted, state.isLoading, state.isLoggedIn, state.isPending) {
        if (!submitted || state.isLoading) return@LaunchedEffect
        if (state.isLoggedIn) onLoginSuccess() else if (state.isPending && state.user != null) onNeedVerification()
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
        Text("Вход", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text("E-mail или телефон") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        state.error?.let { Text(it, color = CalmColors.error) }
        CalmButton(
            text = "Войти",
            onClick = {
                submitted = true
                authViewModel.login(identifier, password)
            },
            style = CalmButtonStyle.PRIMARY,
            enabled = identifier.isNotBlank() && password.isNotBlank() && !state.isLoading,
        )
        CalmButton(text = "Создать аккаунт", onClick = onNavigateToRegister, style = CalmButtonStyle.TEXT)
    }
}
