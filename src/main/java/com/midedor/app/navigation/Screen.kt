/*
 * Each navigation destination is a singleton that carries its route string. A destination that
 * takes an argument keeps a {placeholder} pattern in its route for registration. Its createRoute
 * method builds the concrete path by putting the value into that same segment.
 */
package com.midedor.app.navigation

sealed class Screen(val route: String) {
    data object Welcome : Screen("welcome")

    // Auth flow
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object PendingVerification : Screen("pending_verification")

    // PIN flow
    data object PinSetup : Screen("pin_setup")
    data object PinLock : Screen("pin_lock")

    // Main app
    data object Feed : Screen("feed")
    /**
     * For example, createRoute("42") yields "post_detail/42", which matches the {postId} pattern
     * in route.
     */
    data object PostDetail : Screen("post_detail/{postId}") {
        fun createRoute(postId: String) = "post_detail/$postId"
    }
    data object ChatList : Screen("chat_list")
    data object ChatRoom : Screen("chat_room/{channelId}") {
        fun createRoute(channelId: String) = "chat_room/$channelId"
    }
    data object Profile : Screen("profile")

    // Admin
    data object AdminDashboard : Screen("admin_dashboard")
    data object AdminUsers : Screen("admin_users")
    data object AdminUserDetail : Screen("admin_user_detail/{userId}") {
        fun createRoute(userId: String) = "admin_user_detail/$userId"
    }

    // Settings
    data object Settings : Screen("settings")
}
