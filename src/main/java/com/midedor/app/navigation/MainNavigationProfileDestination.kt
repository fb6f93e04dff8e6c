/*
 * Shows the profile screen with the profile, auth and app lock view models, and routes its actions
 * to navigation: logout, the admin dashboard and PIN setup.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.profile.ProfileScreen
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ProfileViewModel

class MainNavigationProfileDestination(
    private val profileViewModel: ProfileViewModel,
    private val authViewModel: AuthViewModel,
    private val appLockViewModel: AppLockViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The admin and PIN setup routes are pushed on top of the profile, so Back returns here.
        // Logout instead replaces the whole stack.
        ProfileScreen(
            profileViewModel = profileViewModel,
            authViewModel = authViewModel,
            appLockViewModel = appLockViewModel,
            onLogout = {
                navController.navigate(Screen.Welcome.route) {
                    // popUpTo(0) with inclusive clears every back stack entry before Welcome is
                    // shown, so Back cannot reopen signed-in screens.
                    popUpTo(0) { inclusive = true }
                }
            },
            onNavigateToAdmin = {
                navController.navigate(Screen.AdminDashboard.route)
            },
            onNavigateToSetPin = {
                navController.navigate(Screen.PinSetup.route)
            }
        )
    }
}
