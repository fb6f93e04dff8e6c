package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.auth.WelcomeScreen
import com.midedor.app.viewmodel.AuthViewModel

class WelcomeDestination(
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A signed-in state on Welcome (a restored session) goes on to Feed; a logout still
        // running (isLoading) does not. Welcome is removed, so Back from Feed does not return to it.
        val signedIn = authViewModel.uiState.isLoggedIn && !authViewModel.uiState.isLoading
        LaunchedEffect(signedIn) {
            if (signedIn) navController.navigate(Screen.Feed.route) { popUpTo(Screen.Welcome.route) { inclusive = true } }
        }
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
