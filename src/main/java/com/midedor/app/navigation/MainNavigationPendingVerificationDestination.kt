/*
 * Connects the pending verification screen to the auth view model. It moves to the feed once the
 * account is verified, logs out to a fresh Welcome screen, and lets the screen start and stop
 * status polling.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.auth.PendingVerificationScreen
import com.midedor.app.viewmodel.AuthViewModel

class MainNavigationPendingVerificationDestination(
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        PendingVerificationScreen(
            onVerified = {
                navController.navigate(Screen.Feed.route) {
                    // Dropping the pending entry keeps Back on the feed from returning to the
                    // waiting screen.
                    popUpTo(Screen.PendingVerification.route) { inclusive = true }
                }
            },
            onLogout = {
                authViewModel.logout()
                navController.navigate(Screen.Welcome.route) {
                    // Logout runs on the view model first, then popUpTo(0) with inclusive empties
                    // the back stack, leaving Welcome as the only entry.
                    popUpTo(0) { inclusive = true }
                }
            },
            onStartPolling = { authViewModel.startStatusPolling() },
            onStopPolling = { authViewModel.stopStatusPolling() }
        )
    }
}
