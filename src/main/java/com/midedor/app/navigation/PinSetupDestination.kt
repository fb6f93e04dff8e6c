/*
 * Renders PIN setup with the AppLockViewModel passed in through the constructor, so the screen
 * uses the caller's instance instead of resolving its own.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.security.PinSetupScreen
import com.midedor.app.viewmodel.AppLockViewModel

class PinSetupDestination(
    private val appLockViewModel: AppLockViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        PinSetupScreen(
            viewModel = appLockViewModel,
            onBiometricSetup = { navController.popBackStack() },
            onSuccess = { navController.popBackStack() },
        )
    }
}
