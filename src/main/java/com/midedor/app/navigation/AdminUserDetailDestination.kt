/*
 * Renders one admin user's detail screen, taking the user id from the entry's arguments, with a
 * Koin-provided view model and a back callback that pops the stack.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.admin.AdminUserDetailScreen
import com.midedor.app.viewmodel.AdminViewModel

import org.koin.androidx.compose.koinViewModel

class AdminUserDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing userId key gives an empty string, which is
        // passed to the screen unchanged.
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val adminViewModel: AdminViewModel = koinViewModel()
        AdminUserDetailScreen(
            userId = userId,
            viewModel = adminViewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
