package com.midedor.app

import androidx.compose.runtime.Composable
import com.midedor.app.navigation.MainNavigation
import com.midedor.app.ui.theme.CalmSpeechTheme

@Composable
fun App() {
    CalmSpeechTheme {
        MainNavigation()
    }
}
