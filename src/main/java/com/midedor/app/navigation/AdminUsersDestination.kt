/*
 * Renders the admin user list; choosing a user builds that user's detail route from its id and
 * navigates to it, while back pops the stack.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.admin.AdminUsersScreen
import com.midedor.app.viewmodel.AdminViewModel

import org.koin.androidx.compose.koinViewModel

class AdminUsersDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Resolved by Koin within the current ViewModel store owner, so recomposing this
        // destination keeps the same instance.
        val adminViewModel: AdminViewModel = koinViewModel()
        AdminUsersScreen(
            viewModel = adminViewModel,
            onBack = { navController.popBackStack() },
            onNavigateToUser = { userId ->
                navController.navigate(Screen.AdminUserDetail.createRoute(userId))
            },
        )
    }
}
