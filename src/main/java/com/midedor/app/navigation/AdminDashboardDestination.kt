/*
 * Renders the admin dashboard for a back stack entry: the back callback pops the stack and the
 * users callback pushes the admin users route.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.admin.AdminDashboardScreen
import com.midedor.app.viewmodel.AdminViewModel

import org.koin.androidx.compose.koinViewModel

class AdminDashboardDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // koinViewModel resolves the view model within the current ViewModel store owner, so
        // recompositions reuse the same instance.
        val adminViewModel: AdminViewModel = koinViewModel()
        AdminDashboardScreen(
            viewModel = adminViewModel,
            onBack = { navController.popBackStack() },
            onNavigateToUsers = { navController.navigate(Screen.AdminUsers.route) },
        )
    }
}
