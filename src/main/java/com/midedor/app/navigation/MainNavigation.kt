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
    val backStackEntry by navController.currentBackStackEntryAsState()
    // For routes with arguments this is the declared route pattern, not the filled-in path.
    val currentRoute = backStackEntry?.destination?.route
    val networkMonitor: NetworkMonitor = koinInject()
    // These view models are obtained outside the NavHost, so one instance is shared by every
    // destination rather than one per back-stack entry. Feed and PostDetail, for example, see the
    // same FeedViewModel.
    val authViewModel: AuthViewModel = koinViewModel()
    val feedViewModel: FeedViewModel = koinViewModel()
    val chatListViewModel: ChatListViewModel = koinViewModel()
    val profileViewModel: ProfileViewModel = koinViewModel()
    val appLockViewModel: AppLockViewModel = koinViewModel()

    // Which tab routes show the bottom nav bar.
    val tabRoutes = setOf(Screen.Feed.route, Screen.ChatList.route, Screen.Profile.route)
    // currentRoute is null before the first destination is set, so the bar stays hidden then.
    // Detail, admin and auth routes are not in the set, so the bar is hidden on them too.
    val showTabBar = currentRoute in tabRoutes

    val authState = authViewModel.uiState

    // Leave the pending-verification screen for Feed once the user is logged in.
    // This is a pure navigation side-effect; the VM state is untouched.
    LaunchedEffect(authState.isLoggedIn, currentRoute) {
        if (authState.isLoggedIn && currentRoute == Screen.PendingVerification.route) {
            // popUpTo(0) with inclusive empties the whole back stack, so Back from Feed exits
            // instead of returning to the verification screen. The effect re-runs whenever either
            // key changes, so it also fires if the login arrives while another route is showing
            // and the user later reaches this one.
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
                            // Keeping Feed as the root means switching tabs never piles tab
                            // entries on the stack, and the popped tab's state is saved for later
                            // restore.
                            popUpTo(Screen.Feed.route) { saveState = true }
                            // Re-tapping the tab already shown does not push a second copy of it.
                            launchSingleTop = true
                            // Brings back the state saved when that tab was last popped, such as
                            // its nested screens.
                            restoreState = true
                        }
                    },
                )
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            OfflineBanner(networkMonitor = networkMonitor)
            // weight(1f) lets the NavHost take the height left over below the offline banner.
            NavHost(
                navController = navController,
                startDestination = Screen.Welcome.route,
                modifier = Modifier.weight(1f),
            ) {
                // Auth flow
                composable(Screen.Welcome.route) {
                    WelcomeScreen(
                        authViewModel = authViewModel,
                        onAuthSuccess = {
                            navController.navigate(Screen.Feed.route) {
                                // Welcome is removed, so Back from Feed does not return to it.
                                popUpTo(Screen.Welcome.route) { inclusive = true }
                            }
                        },
                        onLogin = { navController.navigate(Screen.Login.route) },
                        onRegister = { navController.navigate(Screen.Register.route) },
                    )
                }

                composable(Screen.Login.route) {
                    LoginScreen(
                        authViewModel = authViewModel,
                        onSuccess = {
                            navController.navigate(Screen.Feed.route) {
                                popUpTo(0) { inclusive = true }
                            }
                        },
                    )
                }

                composable(Screen.Register.route) {
                    RegisterScreen(
                        authViewModel = authViewModel,
                        onPending = {
                            navController.navigate(Screen.PendingVerification.route) {
                                // Register is dropped, so Back from the pending screen skips the
                                // submitted form and lands on whatever was below Register.
                                popUpTo(Screen.Register.route) { inclusive = true }
                            }
                        },
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(Screen.PendingVerification.route) {
                    PendingVerificationScreen(
                        authViewModel = authViewModel,
                        onSuccess = {
                            navController.navigate(Screen.Feed.route) {
                                popUpTo(0) { inclusive = true }
                            }
                        },
                        onBackToLogin = {
                            navController.navigate(Screen.Login.route) {
                                popUpTo(0) { inclusive = true }
                            }
                        },
                    )
                }

                // Main tabs
                composable(Screen.Feed.route) {
                    FeedScreen(
                        feedViewModel = feedViewModel,
                        onPostClick = { postId -> navController.navigate(Screen.PostDetail.create(postId)) },
                    )
                }

                composable(Screen.ChatList.route) {
                    ChatListScreen(
                        chatListViewModel = chatListViewModel,
                        onChannelClick = { channelId -> navController.navigate(Screen.ChatRoom.create(channelId)) },
                    )
                }

                composable(Screen.Profile.route) {
                    ProfileScreen(
                        profileViewModel = profileViewModel,
                        authViewModel = authViewModel,
                        appLockViewModel = appLockViewModel,
                        onLogout = {
                            navController.navigate(Screen.Welcome.route) {
                                // Logging out clears the whole stack, so Back cannot return to the
                                // profile or any other signed-in screen.
                                popUpTo(0) { inclusive = true }
                            }
                        },
                        onAdminTapped = { navController.navigate(Screen.AdminDashboard.route) },
                        onPinSetup = { navController.navigate(Screen.PinSetup.route) },
                    )
                }

                // Detail screens
                composable(
                    route = Screen.PostDetail.route,
                    arguments = listOf(navArgument("postId") { type = NavType.StringType }),
                ) {
                    PostDetailScreen(
                        feedViewModel = feedViewModel,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(
                    route = Screen.ChatRoom.route,
                    arguments = listOf(navArgument("channelId") { type = NavType.StringType }),
                ) {
                    ChatRoomScreen(
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(Screen.PinSetup.route) {
                    PinSetupScreen(
                        appLockViewModel = appLockViewModel,
                        onDone = { navController.popBackStack() },
                    )
                }

                // Admin screens
                composable(Screen.AdminDashboard.route) {
                    AdminDashboardScreen(
                        onUserClick = { userId -> navController.navigate(Screen.AdminUserDetail.create(userId)) },
                        onViewUsers = { navController.navigate(Screen.AdminUsers.route) },
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(Screen.AdminUsers.route) {
                    AdminUsersScreen(
                        onUserClick = { userId -> navController.navigate(Screen.AdminUserDetail.create(userId)) },
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(
                    route = Screen.AdminUserDetail.route,
                    arguments = listOf(navArgument("userId") { type = NavType.StringType }),
                ) {
                    AdminUserDetailScreen(
                        onBack = { navController.popBackStack() },
                    )
                }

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
                    popUpTo(0) { inclusive = true }
                }
            },
            onDismiss = { authViewModel.dismissCredentials() },
        )
    }

    // PIN lock overlay — rendered above all screens when locked
    if (appLockViewModel.uiState.isLocked) {
        // The overlay is composed after the Scaffold and the dialog, so it draws above both and
        // covers the whole screen. It disappears as soon as isLocked turns false, which is why
        // onUnlocked needs no navigation.
        Box(Modifier.fillMaxSize()) {
            PinLockScreen(appLockViewModel = appLockViewModel, onUnlocked = {})
        }
    }
}
