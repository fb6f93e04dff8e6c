/*
 * Renders a chat room for the channel id carried in the navigation arguments, with a Koin-provided
 * view model and a back action that pops the stack.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.midedor.app.ui.chat.ChatRoomScreen
import com.midedor.app.viewmodel.ChatRoomViewModel

import org.koin.androidx.compose.koinViewModel

class ChatRoomDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Absent arguments or an absent channelId key give an empty id, which the screen receives
        // instead of a failure.
        val channelId = backStackEntry.arguments?.getString("channelId") ?: ""
        val chatViewModel: ChatRoomViewModel = koinViewModel()
        ChatRoomScreen(
            channelId = channelId,
            viewModel = chatViewModel,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
