/*
 * Shows the chat list screen with the injected ChatListViewModel, and turns a tap on a channel
 * into navigation to the chat room route built from that channel's id.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.chat.ChatListScreen
import com.midedor.app.viewmodel.ChatListViewModel

class MainNavigationChatListDestination(
    private val chatListViewModel: ChatListViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // No popUpTo is set, so the chat room is pushed on top and Back returns to this list.
        ChatListScreen(
            viewModel = chatListViewModel,
            onChannelClick = { channelId ->
                navController.navigate(Screen.ChatRoom.createRoute(channelId))
            }
        )
    }
}
