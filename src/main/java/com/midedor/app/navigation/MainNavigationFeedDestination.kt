/*
 * Shows the feed screen with the injected FeedViewModel, and turns a tap on a post into navigation
 * to the post detail route built from that post's id.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.feed.FeedScreen
import com.midedor.app.viewmodel.FeedViewModel

class MainNavigationFeedDestination(
    private val feedViewModel: FeedViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The detail screen is pushed without popping anything, so Back from a post returns to the
        // feed.
        FeedScreen(
            feedViewModel = feedViewModel,
            onPostClick = { postId ->
                navController.navigate(Screen.PostDetail.createRoute(postId))
            }
        )
    }
}
