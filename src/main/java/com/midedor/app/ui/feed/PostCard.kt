package com.midedor.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.theme.CalmColors
import com.midedor.shared.domain.model.Post

/** A post with its author, like toggle and counts; used by the feed and the post detail. */
@Composable
fun PostCard(post: Post, onLike: () -> Unit, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Card(modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(name = post.authorName, imageUrl = post.authorAvatarUrl)
                Text(post.authorName, style = MaterialTheme.typography.titleMedium)
            }
            post.title?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
            Text(post.body, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onLike) {
                    Icon(
                        if (post.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (post.isLiked) "Убрать лайк" else "Нравится",
                        tint = if (post.isLiked) CalmColors.error else CalmColors.textSecondary,
                    )
                }
                Text("${post.likesCount}")
                Text("Комментарии: ${post.commentsCount}", Modifier.padding(start = 16.dp), color = CalmColors.textSecondary)
            }
        }
    }
}
