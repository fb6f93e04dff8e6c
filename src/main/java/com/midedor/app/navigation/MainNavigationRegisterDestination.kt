/*
 * Connects RegisterScreen to navigation. Back pops this screen, and a successful registration
 * sends the user on to the pending verification screen.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.auth.RegisterScreen
import com.midedor.app.viewmodel.AuthViewModel

class MainNavigationRegisterDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        RegisterScreen(
            authViewModel = authViewModel,
            onBack = { navController.popBackStack() },
            onRegisterSuccess = {
                navController.navigate(Screen.PendingVerification.route) {
                    // Removing Welcome and everything above it makes pending verification the base
                    // of the stack, so Back cannot return to the sign-up flow.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        )
    }
}
