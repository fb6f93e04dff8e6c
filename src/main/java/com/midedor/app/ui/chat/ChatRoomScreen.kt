package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midedor.app.MidedorApp
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import org.koin.compose.koinInject

private val quickReactions = listOf("👍", "❤️")

@Composable
fun ChatRoomScreen(
    channelId: String,
    viewModel: ChatRoomViewModel,
    onNavigateBack: () -> Unit,
) {
    val state = viewModel.uiState
    val context = LocalContext.current
    val tokenStorage: TokenStorage = koinInject()
    var text by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val firstMessageIndex = if (state.hasMore) 1 else 0
    val matchId = state.matchedMessageIds.getOrNull(state.currentMatchIndex)

    LaunchedEffect(channelId) {
        val baseUrl = (context.applicationContext as MidedorApp).baseUrl
        viewModel.initMedia(context, baseUrl) { tokenStorage.getAccessToken() }
        viewModel.initChannel(channelId)
    }
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty() && matchId == null) listState.scrollToItem(firstMessageIndex + state.messages.lastIndex)
    }
    LaunchedEffect(matchId) {
        val index = state.messages.indexOfFirst { it.id == matchId }
        if (index >= 0) listState.scrollToItem(firstMessageIndex + index)
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            Column(Modifier.weight(1f)) {
                Text(state.channelName, style = MaterialTheme.typography.titleLarge)
                Text(connectionLabel(state.connectionState), style = MaterialTheme.typography.bodySmall, color = CalmColors.textSecondary)
            }
            IconButton(onClick = { viewModel.setSearchActive(!state.isSearchActive) }) {
                Icon(Icons.Filled.Search, contentDescription = "Поиск в чате")
            }
        }
        if (state.isSearchActive) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = { viewModel.updateSearchQuery(it) },
                    placeholder = { Text("Найти сообщение") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Text("${state.currentMatchIndex + 1}/${state.matchedMessageIds.size}", Modifier.padding(horizontal = 8.dp))
                IconButton(onClick = { viewModel.navigateToPreviousMatch() }) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Предыдущее совпадение")
                }
                IconButton(onClick = { viewModel.navigateToNextMatch() }) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Следующее совпадение")
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (state.hasMore) {
                item { TextButton(onClick = { viewModel.loadMore() }) { Text("Загрузить ранние сообщения") } }
            }
            items(state.messages, key = { it.id }) { message ->
                MessageItem(
                    message = message,
                    highlighted = message.id == matchId,
                    showActions = message.id == selectedId,
                    onClick = { selectedId = if (selectedId == message.id) null else message.id },
                    viewModel = viewModel,
                )
            }
        }
        if (state.typingUsers.isNotEmpty()) {
            Text(
                "${state.typingUsers.joinToString { it.displayName }} печатает…",
                style = MaterialTheme.typography.bodySmall,
                color = CalmColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        state.error?.let { Text(it, color = CalmColors.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        state.replyingTo?.let { reply ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                ReplyQuoteView(ReplyQuote(reply.id, reply.senderName, preview(reply)), Modifier.weight(1f))
                IconButton(onClick = { viewModel.clearReply() }) { Icon(Icons.Filled.Close, contentDescription = "Отменить ответ") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            when {
                state.isRecording -> {
                    WaveformView(
                        amplitudes = normalizeAmplitudes(state.amplitudes),
                        isRecording = true,
                        modifier = Modifier.weight(1f),
                    )
                    RecordingControls(
                        state.recordingDuration,
                        onCancel = { viewModel.cancelVoiceRecording() },
                        onSend = { viewModel.stopAndSendVoiceRecording() },
                    )
                }
                state.isVideoRecording -> {
                    Box(Modifier.size(56.dp).clip(CircleShape).background(CalmColors.voice))
                    Text("Видеокружок", Modifier.weight(1f).padding(horizontal = 12.dp))
                    RecordingControls(
                        state.recordingDuration,
                        onCancel = { viewModel.cancelVideoRecording() },
                        onSend = { viewModel.stopAndSendVideoRecording() },
                    )
                }
                else -> {
                    OutlinedTextField(
                        value = text,
                        onValueChange = {
                            text = it
                            if (it.isNotBlank()) viewModel.startTyping()
                        },
                        placeholder = { Text("Сообщение") },
                        modifier = Modifier.weight(1f),
                    )
                    if (text.isNotBlank()) {
                        IconButton(onClick = {
                            viewModel.sendMessage(text.trim())
                            viewModel.stopTyping()
                            text = ""
                        }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
                    } else {
                        IconButton(onClick = { viewModel.startVoiceRecording() }, enabled = !state.isSending) {
                            Icon(Icons.Filled.Mic, contentDescription = "Записать голосовое")
                        }
                        IconButton(onClick = { viewModel.startVideoRecording() }, enabled = !state.isSending) {
                            Icon(Icons.Filled.Videocam, contentDescription = "Записать видеокружок")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RecordingControls(seconds: Long, onCancel: () -> Unit, onSend: () -> Unit) {
    Text("%d:%02d".format(seconds / 60, seconds % 60), Modifier.padding(horizontal = 8.dp))
    IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, contentDescription = "Отменить запись") }
    IconButton(onClick = onSend) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить запись") }
}

@Composable
private fun MessageItem(
    message: Message,
    highlighted: Boolean,
    showActions: Boolean,
    onClick: () -> Unit,
    viewModel: ChatRoomViewModel,
) {
    val contentColor = if (message.isMine) Color.White else CalmColors.textPrimary
    val background = when {
        highlighted -> CalmColors.accentWarm
        message.isMine -> CalmColors.primary
        else -> Color.White
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp)).background(background).clickable(onClick = onClick).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!message.isMine) Text(message.senderName, style = MaterialTheme.typography.labelMedium, color = CalmColors.primary)
            message.replyTo?.let { ReplyQuoteView(ReplyQuote(it.messageId, it.senderName, it.contentPreview ?: ""), color = contentColor.takeIf { message.isMine }) }
            when (message.type) {
                MessageType.VOICE -> {
                    WaveformView(amplitudes = message.mediaMetadata?.waveform ?: emptyList(), modifier = Modifier.widthIn(max = 200.dp))
                    Text(preview(message), color = contentColor)
                }
                MessageType.VIDEO -> {
                    Box(Modifier.size(120.dp).clip(CircleShape).background(CalmColors.voice))
                    Text(preview(message), color = contentColor)
                }
                else -> Text(message.content ?: "", color = contentColor)
            }
            when (message.status) {
                MessageStatus.PENDING -> Text("Отправка…", style = MaterialTheme.typography.bodySmall, color = contentColor)
                MessageStatus.FAILED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Не отправлено", style = MaterialTheme.typography.bodySmall, color = contentColor)
                    TextButton(onClick = { viewModel.retrySendMessage(message) }) { Text("Повторить", color = contentColor) }
                }
                else -> {}
            }
        }
        if (message.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                message.reactions.map { ReactionUiModel(it.emoji, it.count, it.isReacted, it.users) }.forEach { reaction ->
                    Text(
                        "${reaction.emoji} ${reaction.count}",
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (reaction.isOwn) CalmColors.primaryAlpha08 else CalmColors.textSecondaryAlpha08)
                            .clickable {
                                if (reaction.isOwn) viewModel.unreactToMessage(message.id, reaction.emoji)
                                else viewModel.reactToMessage(message.id, reaction.emoji)
                            }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
        }
        if (showActions) {
            Row {
                TextButton(onClick = { viewModel.setReplyingTo(message) }) { Text("Ответить") }
                TextButton(onClick = { viewModel.forwardMessage(message) }) { Text("Переслать") }
                quickReactions.forEach { emoji ->
                    TextButton(onClick = { viewModel.reactToMessage(message.id, emoji) }) { Text(emoji) }
                }
            }
        }
    }
}

@Composable
private fun ReplyQuoteView(quote: ReplyQuote, modifier: Modifier = Modifier, color: Color? = null) {
    Column(modifier.clip(RoundedCornerShape(8.dp)).background(CalmColors.primaryAlpha08).padding(6.dp)) {
        Text(quote.authorName, style = MaterialTheme.typography.labelMedium, color = color ?: CalmColors.primary)
        Text(quote.text, maxLines = 1, overflow = TextOverflow.Ellipsis, color = color ?: CalmColors.textSecondary)
    }
}

private fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.CONNECTED -> "В сети"
    ConnectionState.CONNECTING -> "Подключение…"
    ConnectionState.RECONNECTING -> "Переподключение…"
    ConnectionState.DISCONNECTED -> "Нет соединения"
}
