package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType

@Composable
fun ChatListScreen(
    viewModel: ChatListViewModel,
    onChannelClick: (channelId: String) -> Unit,
) {
    val state = viewModel.uiState
    LaunchedEffect(Unit) { viewModel.ensureLoaded() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Чаты", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = "Обновить") }
        }
        state.error?.let { Text(it, color = CalmColors.error, modifier = Modifier.padding(16.dp)) }
        if ((state.isLoading || state.isRefreshing) && state.channels.isEmpty()) {
            CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
        }
        LazyColumn {
            items(state.channels, key = { it.id }) { channel ->
                Row(
                    Modifier.fillMaxWidth().clickable { onChannelClick(channel.id) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Avatar(name = channel.name, isCircle = false)
                    Column(Modifier.weight(1f)) {
                        Text(channel.name, style = MaterialTheme.typography.titleMedium)
                        channel.lastMessage?.let {
                            Text(
                                "${it.senderName}: ${preview(it)}",
                                color = CalmColors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    if (channel.unreadCount > 0) {
                        Text(
                            "${channel.unreadCount}",
                            color = Color.White,
                            modifier = Modifier.clip(CircleShape).background(CalmColors.primary).padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/** The text of a message, or what kind of media it holds. */
internal fun preview(message: Message): String = when (message.type) {
    MessageType.VOICE -> "Голосовое сообщение"
    MessageType.VIDEO -> "Видеосообщение"
    else -> message.content ?: ""
}
