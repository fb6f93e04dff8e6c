package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.FeedViewModel

/** Posts page by page (the next page loads at the end of the list), with a search over them. */
@Composable
fun FeedScreen(
    feedViewModel: FeedViewModel,
    onPostClick: (postId: String) -> Unit,
) {
    val state = feedViewModel.uiState
    val searching = state.isSearchActive && state.searchQuery.isNotBlank()
    val posts = if (searching) state.searchResults else state.posts

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Лента", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { feedViewModel.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = "Обновить") }
        }
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = {
                if (!state.isSearchActive) feedViewModel.setSearchActive(true)
                feedViewModel.updateSearchQuery(it)
            },
            placeholder = { Text("Поиск по ленте") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (state.isSearchActive) {
                    IconButton(onClick = { feedViewModel.setSearchActive(false) }) {
                        Icon(Icons.Filled.Clear, contentDescription = "Закрыть поиск")
                    }
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        state.error?.let { Text(it, color = CalmColors.error, modifier = Modifier.padding(16.dp)) }
        if (state.isLoading && state.posts.isEmpty()) {
            CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(posts, key = { it.id }) { post ->
                PostCard(post, onLike = { feedViewModel.likePost(post.id) }, onClick = { onPostClick(post.id) })
            }
            if (!searching && state.hasMore) {
                item {
                    // Reaching the end of the list asks for the next page.
                    LaunchedEffect(state.nextCursor) { feedViewModel.loadMore() }
                    CircularProgressIndicator(Modifier.padding(16.dp))
                }
            }
        }
    }
}
