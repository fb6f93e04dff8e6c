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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.FeedViewModel

/** The post, its comments and a field to add one. */
@Composable
fun PostDetailScreen(
    postId: String,
    feedViewModel: FeedViewModel,
    onBack: () -> Unit,
) {
    val state = feedViewModel.uiState
    var comment by remember { mutableStateOf("") }

    LaunchedEffect(postId) {
        feedViewModel.loadPost(postId)
        feedViewModel.loadComments(postId)
    }
    DisposableEffect(postId) { onDispose { feedViewModel.clearSelectedPost() } }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            Text("Публикация", style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                val post = state.selectedPost
                if (post != null) PostCard(post, onLike = { feedViewModel.likePost(post.id) })
                else if (state.isLoadingPost) CircularProgressIndicator()
            }
            item { Text("Комментарии", style = MaterialTheme.typography.titleMedium) }
            items(state.comments, key = { it.id }) { c ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Avatar(name = c.userName, imageUrl = c.userAvatarUrl, size = AvatarSize.SMALL)
                    Column {
                        Text(c.userName, style = MaterialTheme.typography.labelLarge)
                        Text(c.text, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (state.comments.isEmpty() && !state.isLoadingComments) {
                item { Text("Комментариев пока нет", color = CalmColors.textSecondary) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                placeholder = { Text("Ваш комментарий") },
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = {
                    feedViewModel.addComment(postId, comment)
                    comment = ""
                },
                enabled = comment.isNotBlank(),
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить комментарий") }
        }
    }
}
