package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.auth.WelcomeScreen
import com.midedor.app.viewmodel.AuthViewModel

class WelcomeDestination(
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        WelcomeScreen(
            onLoginClick = { navController.navigate(Screen.Login.route) },
            onRegisterClick = { navController.navigate(Screen.Register.route) },
            onGuestClick = {
                authViewModel.continueAsGuest()
                navController.navigate(Screen.Feed.route) {
                    // Removing Welcome as well as everything above it means Back from Feed leaves
                    // the app instead of returning here; guest mode is set before navigating.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            },
        )
    }
}
