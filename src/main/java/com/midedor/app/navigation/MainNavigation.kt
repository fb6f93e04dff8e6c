/*
 * Builds the app's one navigation graph and the shell around it. It creates a NavController and
 * obtains the view models through Koin once at this level, then hands them to the destination
 * objects, so screens that get the same model share one instance. A Scaffold shows the bottom bar
 * only on the three tab routes and puts an offline banner above the NavHost. After the scaffold, a
 * credentials dialog and a full-screen PIN lock are emitted, driven by auth and lock state rather
 * than by the current route.
 */
package com.midedor.app.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.midedor.app.network.NetworkMonitor
import com.midedor.app.ui.auth.PasswordReceivedDialog
import com.midedor.app.ui.components.OfflineBanner
import com.midedor.app.ui.security.PinLockScreen
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun MainNavigation() {
    val navController = rememberNavController()
    // The back stack entry is observed as state, so currentRoute and showTabBar are recomputed
    // after every navigation, and the LaunchedEffect below is restarted each time the route
    // changes.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val networkMonitor: NetworkMonitor = koinInject()
    // Feed and PostDetail both receive this same FeedViewModel, and Profile, PinSetup and the lock
    // overlay all share the AppLockViewModel below.
    val authViewModel: AuthViewModel = koinViewModel()
    val feedViewModel: FeedViewModel = koinViewModel()
    val chatListViewModel: ChatListViewModel = koinViewModel()
    val profileViewModel: ProfileViewModel = koinViewModel()
    val appLockViewModel: AppLockViewModel = koinViewModel()

    // Which tab routes show the bottom nav bar.
    val tabRoutes = setOf(Screen.Feed.route, Screen.ChatList.route, Screen.Profile.route)
    // currentRoute is null before the graph has a destination, and null is not in the set, so no
    // bar shows then; auth, detail and admin routes also hide it.
    val showTabBar = currentRoute in tabRoutes

    val authState = authViewModel.uiState

    // Leave the pending-verification screen for Feed once the user is logged in.
    // This is a pure navigation side-effect; the VM state is untouched.
    LaunchedEffect(authState.isLoggedIn, currentRoute) {
        if (authState.isLoggedIn && currentRoute == Screen.PendingVerification.route) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back from Feed cannot
            // return to verification or the auth screens.
            navController.navigate(Screen.Feed.route) { popUpTo(0) { inclusive = true } }
        }
    }

    Scaffold(
        containerColor = CalmSpeechTheme.colors.background,
        bottomBar = {
            if (showTabBar) {
                BottomTabBar(
                    currentRoute = currentRoute,
                    onTabClick = { tab ->
                        navController.navigate(tab.route) {
                            // Tab switches pop back to Feed and save the state of what was popped.
                            // Going Feed to Chats to Profile leaves only Feed beneath Profile, and
                            // returning to Chats restores its saved state. launchSingleTop stops
                            // repeated taps on one tab from stacking copies.
                            popUpTo(Screen.Feed.route) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The banner takes its own height in the column, and the NavHost's weight(1f) gives it
            // the rest.
            OfflineBanner(networkMonitor = networkMonitor)
            NavHost(
                navController = navController,
                startDestination = Screen.Welcome.route,
                modifier = Modifier.weight(1f),
            ) {
                // Each route runs through its Destination, which holds the screen's full call.
                // Auth flow
                composable(Screen.Welcome.route) { with(WelcomeDestination(navController, authViewModel)) { invoke(it) } }
                composable(Screen.Login.route) { with(MainNavigationLoginDestination(authViewModel, navController)) { Content(it) } }
                composable(Screen.Register.route) { with(MainNavigationRegisterDestination(authViewModel, navController)) { Content(it) } }
                composable(Screen.PendingVerification.route) {
                    with(MainNavigationPendingVerificationDestination(navController, authViewModel)) { Content(it) }
                }

                // Main tabs
                composable(Screen.Feed.route) { with(MainNavigationFeedDestination(feedViewModel, navController)) { Content(it) } }
                composable(Screen.ChatList.route) { with(MainNavigationChatListDestination(chatListViewModel, navController)) { Content(it) } }
                composable(Screen.Profile.route) {
                    with(MainNavigationProfileDestination(profileViewModel, authViewModel, appLockViewModel, navController)) { Content(it) }
                }

                // Detail screens
                composable(
                    route = Screen.PostDetail.route,
                    arguments = listOf(navArgument("postId") { type = NavType.StringType }),
                ) { with(MainNavigationPostDetailDestination(feedViewModel, navController)) { Content(it) } }

                composable(
                    route = Screen.ChatRoom.route,
                    arguments = listOf(navArgument("channelId") { type = NavType.StringType }),
                ) { with(ChatRoomDestination(navController)) { invoke(it) } }

                composable(Screen.PinSetup.route) { with(PinSetupDestination(appLockViewModel, navController)) { invoke(it) } }

                // Admin screens
                composable(Screen.AdminDashboard.route) { with(AdminDashboardDestination(navController)) { invoke(it) } }
                composable(Screen.AdminUsers.route) { with(AdminUsersDestination(navController)) { invoke(it) } }
                composable(
                    route = Screen.AdminUserDetail.route,
                    arguments = listOf(navArgument("userId") { type = NavType.StringType }),
                ) { with(AdminUserDetailDestination(navController)) { invoke(it) } }
            }
        }
    }

    // Dialog showing newly received credentials
    authState.pendingCredentials?.let { creds ->
        PasswordReceivedDialog(
            creds = creds,
            onDone = {
                authViewModel.acknowledgeCredentials()
                authViewModel.logout()
                navController.navigate(Screen.Login.route) {
                    // This runs after the credentials are acknowledged and the user is logged out.
                    // It clears the entire stack so Login is the only entry and nothing
                    // authenticated remains to go back to.
                    popUpTo(0) { inclusive = true }
                }
            },
            onDismiss = { authViewModel.dismissCredentials() },
        )
    }

    // PIN lock overlay — rendered above all screens when locked
    if (appLockViewModel.uiState.isLocked) {
        // onUnlocked does nothing here, so the overlay goes away only when the view model's
        // isLocked turns false.
        Box(Modifier.fillMaxSize()) {
            PinLockScreen(appLockViewModel = appLockViewModel, onUnlocked = {})
        }
    }
}
