/*
 * Connects LoginScreen's outcomes to navigation. A successful login goes to the feed, and a login
 * that still needs verification goes to the pending verification screen. Back and the register
 * link leave this screen.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.auth.LoginScreen
import com.midedor.app.viewmodel.AuthViewModel

class MainNavigationLoginDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        LoginScreen(
            authViewModel = authViewModel,
            onBack = { navController.popBackStack() },
            onLoginSuccess = {
                navController.navigate(Screen.Feed.route) {
                    // Popping up to Welcome with inclusive removes Welcome and everything above
                    // it, including this Login entry, so Back from the feed cannot reach the auth
                    // screens.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            },
            onNeedVerification = {
                navController.navigate(Screen.PendingVerification.route) {
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            },
            onNavigateToRegister = {
                navController.navigate(Screen.Register.route) {
                    // Only Login itself is popped, so Register takes its place, and Back from
                    // Register skips Login and lands on the entry below it.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        )
    }
}
