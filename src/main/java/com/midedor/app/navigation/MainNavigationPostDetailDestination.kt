/*
 * Shows a single post, reading its id from the navigation arguments and sharing the feed's view
 * model with the detail screen. Back pops this entry.
 */
package com.midedor.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.midedor.app.ui.feed.PostDetailScreen
import com.midedor.app.viewmodel.FeedViewModel

class MainNavigationPostDetailDestination(
    private val feedViewModel: FeedViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // If the postId argument is missing, an empty string is passed on instead of null.
        val postId = backStackEntry.arguments?.getString("postId") ?: ""
        PostDetailScreen(
            postId = postId,
            feedViewModel = feedViewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
