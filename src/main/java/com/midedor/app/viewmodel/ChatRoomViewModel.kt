/*
 * Keeps the Compose UI state of one chat channel and turns screen actions into repository, socket
 * and media calls. initChannel starts everything for a channel: it fetches the name, connects the
 * socket, loads the first page and subscribes to stored messages, typing users and connection
 * state, and each of these writes back into uiState. Text is sent optimistically under a "temp_"
 * id, which is swapped for the server message on success or marked failed. Voice and video go
 * through record, upload, then send, so initMedia must run before any recording starts. Search,
 * the typing debounce and the recording timers are coroutine jobs held in fields and cancelled
 * before each restart.
 */
package com.midedor.app.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.media.AudioRecorder
import com.midedor.app.media.MediaUploader
import com.midedor.app.media.VideoCircleRecorder
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.usecase.chat.GetMessagesUseCase
import com.midedor.shared.domain.usecase.chat.ObserveMessagesUseCase
import com.midedor.shared.domain.usecase.chat.SendMessageUseCase
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Every collaborator comes in through the constructor; only the recorders and the uploader are
 * created later, in initMedia.
 */
class ChatRoomViewModel(
    private val getMessagesUseCase: GetMessagesUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val observeMessagesUseCase: ObserveMessagesUseCase,
    private val chatRepository: ChatRepository,
    private val webSocketManager: WebSocketManager,
) : ViewModel() {

    /**
     * Compose snapshot state that is only ever replaced by a copy, never changed in place, so the
     * UI recomposes on each change.
     */
    var uiState by mutableStateOf(ChatRoomUiState())
        private set

    /**
     * Null until initChannel runs; until then every method that needs a channel returns without
     * doing anything.
     */
    private var currentChannelId: String? = null
    /**
     * True between a start event sent to the repository and the matching stop, so a burst of
     * keystrokes sends only one start.
     */
    private var isTyping = false
    /**
     * The pending auto-stop; each keystroke cancels it and schedules a new one.
     */
    private var typingStopJob: kotlinx.coroutines.Job? = null
    /**
     * Idle time after the last keystroke before a stop event is sent automatically.
     */
    private val TYPING_DEBOUNCE_MS = 3000L

    // Media recording
    private var audioRecorder: AudioRecorder? = null
    private var videoRecorder: VideoCircleRecorder? = null
    private var mediaUploader: MediaUploader? = null
    private var recordingFile: File? = null
    private var timerJob: kotlinx.coroutines.Job? = null
    private var amplitudeJob: kotlinx.coroutines.Job? = null

    /**
     * The recorders are given the application context instead of the one passed in; the uploader
     * gets a provider, so the token is read whenever the provider is called rather than fixed
     * here.
     */
    fun initMedia(context: Context, baseUrl: String, tokenProvider: () -> String?) {
        val appContext = context.applicationContext
        audioRecorder = AudioRecorder(appContext)
        videoRecorder = VideoCircleRecorder(appContext)
        mediaUploader = MediaUploader(baseUrl, tokenProvider)
    }

    fun initChannel(channelId: String) {
        // Calling again with the same id does nothing, so a recomposition or config change does
        // not start a second set of observers.
        if (currentChannelId == channelId) return
        currentChannelId = channelId

        // The name is fetched in its own coroutine; if the fetch fails, the name in the state
        // stays as it was.
        viewModelScope.launch {
            chatRepository.getChannel(channelId).onSuccess { channel ->
                uiState = uiState.copy(channelName = channel.name)
            }
        }

        // The socket connect is requested before the first page loads and before the observers
        // subscribe.
        connectWebSocket()
        loadMessages(channelId)
        observeDbMessages(channelId)
        observeTyping(channelId)
        observeConnectionState()
    }

    private fun connectWebSocket() {
        val currentState = webSocketManager.connectionState.value
        // Connects only from a state that is neither connected nor connecting, so a second screen
        // or call does not open another connection.
        if (currentState != ConnectionState.CONNECTED && currentState != ConnectionState.CONNECTING) {
            webSocketManager.connect()
        }
    }

    private fun observeConnectionState() {
        webSocketManager.connectionState.onEach { state ->
            uiState = uiState.copy(connectionState = state)

            // Every emission is copied into the state, but only a switch to CONNECTED triggers a
            // sync.
            if (state == ConnectionState.CONNECTED) {
                val channelId = currentChannelId ?: return@onEach
                // The newest message that the server knows: a "temp_" id of an unsent message is
                // no anchor for it. With none loaded it is null and the missed-message sync is skipped.
                val lastMessageId = uiState.messages.filterNot { it.id.startsWith("temp_") }.maxByOrNull { it.createdAt }?.id
                if (lastMessageId != null) {
                    webSocketManager.syncMessages(channelId, lastMessageId)
                }
                // Runs on each CONNECTED emission, even when no message is loaded and the
                // missed-message sync above was skipped.
                chatRepository.syncPendingMessages(channelId)
            }
        }.launchIn(viewModelScope)
    }

    private fun loadMessages(channelId: String) {
        viewModelScope.launch {
            // Any earlier error is cleared when a fresh load starts.
            uiState = uiState.copy(isLoading = true, error = null)

            // A null cursor asks for the newest page.
            val result = getMessagesUseCase(channelId, cursor = null)
            result.onSuccess { paginated ->
                val serverMessages = paginated.items
                // Pending messages with "temp_" ids are carried over so that a message sent before
                // the first page arrives stays visible, appended after the server items. Offline,
                // the page comes from the cache, which already holds them.
                val existingTempMessages = uiState.messages.filter { temp ->
                    temp.id.startsWith("temp_") && serverMessages.none { it.id == temp.id }
                }
                // Example: the list holds [temp_1] when the page [a, b] arrives, so the result is
                // [a, b, temp_1]; a temp id that the page already contains is not appended a
                // second time.
                uiState = uiState.copy(
                    messages = serverMessages + existingTempMessages,
                    isLoading = false,
                    nextCursor = paginated.nextCursor,
                    hasMore = paginated.hasMore,
                )
            }.onFailure { error ->
                uiState = uiState.copy(isLoading = false, error = error.message)
            }
        }
    }

    /**
     * Does nothing until a first page has supplied a cursor, or when the server reported no more
     * pages.
     */
    fun loadMore() {
        val channelId = currentChannelId ?: return
        val cursor = uiState.nextCursor ?: return
        if (!uiState.hasMore) return

        viewModelScope.launch {
            val result = getMessagesUseCase(channelId, cursor = cursor)
            result.onSuccess { paginated ->
                uiState = uiState.copy(
                    // The older page goes above what is listed; a message listed already stays once.
                    messages = paginated.items.filter { fetched -> uiState.messages.none { it.id == fetched.id } } + uiState.messages,
                    nextCursor = paginated.nextCursor,
                    hasMore = paginated.hasMore,
                )
            }
        }
    }

    fun sendMessage(text: String) {
        val channelId = currentChannelId ?: return
        // The reply target is read before clearReply, which would otherwise wipe it.
        val replyToId = uiState.replyingTo?.id
        clearReply()

        val tempId = "temp_${System.currentTimeMillis()}"
        // "me" and isMine mark the message as local until the server message takes its place.
        val pendingMsg = Message(
            id = tempId,
            channelId = channelId,
            senderId = "me",
            senderName = "Вы",
            content = text,
            type = MessageType.TEXT,
            status = MessageStatus.PENDING,
            createdAt = Clock.System.now(),
            isMine = true,
        )
        // The row is stored before the state changes, so it persists even if the screen goes away
        // before the send finishes.
        chatRepository.insertPendingMessageToDb(pendingMsg)
        // The DB observer may already have delivered the pending row, so it is not added twice.
        uiState = uiState.copy(messages = uiState.messages.filter { it.id != tempId } + pendingMsg)

        viewModelScope.launch {
            // The same tempId travels with the request, so the acknowledged message can be matched
            // back to the pending one.
            val result = chatRepository.sendMessageWithAck(
                channelId = channelId,
                tempId = tempId,
                content = text,
                type = MessageType.TEXT,
                replyToId = replyToId,
            )

            result.onSuccess { serverMsg ->
                uiState = uiState.copy(
                    messages = uiState.messages.map {
                        // The server message takes the temp message's place in the list, so the
                        // order on screen does not jump. The socket's copy of it may be listed
                        // already, so it is kept once.
                        if (it.id == tempId) serverMsg.copy(status = MessageStatus.SENT) else it
                    }.distinctBy { it.id }
                )
            }

            result.onFailure { error ->
                uiState = uiState.copy(
                    messages = uiState.messages.map {
                        // Only the status changes; the message stays in place with its tempId,
                        // which is what retrySendMessage later sends again.
                        if (it.id == tempId) it.copy(status = MessageStatus.FAILED) else it
                    },
                    error = "Не удалось отправить: ${error.message}",
                )
            }
        }
    }

    /**
     * Reuses the message's own id as the temp id, so the retried send matches the same pending
     * row.
     */
    fun retrySendMessage(message: Message) {
        val channelId = message.channelId
        val tempId = message.id

        // The stored status is the enum name lowercased, for example "pending".
        chatRepository.updateMessageStatus(tempId, MessageStatus.PENDING.name.lowercase())

        viewModelScope.launch {
            val result = chatRepository.sendMessageWithAck(
                channelId = channelId,
                tempId = tempId,
                content = message.content,
                type = message.type,
                replyToId = message.replyTo?.messageId,
            )

            // Only a failure is reflected here; on success this method leaves the state unchanged.
            result.onFailure { error ->
                uiState = uiState.copy(
                    error = "Не удалось отправить: ${error.message}",
                )
            }
        }
    }

    fun setReplyingTo(message: Message) {
        uiState = uiState.copy(replyingTo = message)
    }

    fun clearReply() {
        uiState = uiState.copy(replyingTo = null)
    }

    /**
     * The forward is sent with the original message id and its sender's display name.
     */
    fun forwardMessage(message: Message) {
        val channelId = currentChannelId ?: return
        viewModelScope.launch {
            val result = chatRepository.forwardMessage(
                channelId = channelId,
                originalMessageId = message.id,
                forwardedFrom = message.senderName,
            )
            result.onFailure { error ->
                uiState = uiState.copy(
                    error = "Не удалось переслать: ${error.message}",
                )
            }
        }
    }

    /**
     * Unlike text, no pending message is inserted, so nothing appears until the message arrives
     * through another path; the content is null and only the media URL is sent.
     */
    fun sendVoice(mediaUrl: String, replyToId: String? = null) {
        val channelId = currentChannelId ?: return
        viewModelScope.launch {
            sendMessageUseCase(
                channelId = channelId,
                content = null,
                type = MessageType.VOICE,
                mediaUrl = mediaUrl,
                replyToId = replyToId,
            ).onFailure { error ->
                uiState = uiState.copy(error = "Не удалось отправить: ${error.message}")
            }
        }
    }

    fun sendVideo(mediaUrl: String, replyToId: String? = null) {
        val channelId = currentChannelId ?: return
        viewModelScope.launch {
            sendMessageUseCase(
                channelId = channelId,
                content = null,
                type = MessageType.VIDEO,
                mediaUrl = mediaUrl,
                replyToId = replyToId,
            ).onFailure { error ->
                uiState = uiState.copy(error = "Не удалось отправить: ${error.message}")
            }
        }
    }

    /**
     * Example: keystrokes at 0 s, 1 s and 2 s send one start at 0 s and one stop at 5 s, three
     * seconds after the last keystroke.
     */
    fun startTyping() {
        val channelId = currentChannelId ?: return
        if (!isTyping) {
            isTyping = true
            viewModelScope.launch { chatRepository.startTyping(channelId) }
        }
        typingStopJob?.cancel()
        typingStopJob = viewModelScope.launch {
            delay(TYPING_DEBOUNCE_MS)
            doStopTyping()
        }
    }

    /**
     * Cancels the pending auto-stop so it cannot send a second stop later.
     */
    fun stopTyping() {
        typingStopJob?.cancel()
        doStopTyping()
    }

    private fun doStopTyping() {
        // The flag makes stop idempotent; an explicit stop followed by the debounce firing sends
        // only one event.
        if (!isTyping) return
        isTyping = false
        val channelId = currentChannelId ?: return
        viewModelScope.launch { chatRepository.stopTyping(channelId) }
    }

    fun reactToMessage(messageId: String, emoji: String) {
        viewModelScope.launch {
            chatRepository.reactToMessage(messageId, emoji)
        }
    }

    fun unreactToMessage(messageId: String, emoji: String) {
        viewModelScope.launch {
            chatRepository.unreactToMessage(messageId, emoji)
        }
    }

    fun setRecording(recording: Boolean) {
        uiState = uiState.copy(isRecording = recording)
    }

    // ── Voice recording ────────────────────────────────────────────────

    fun startVoiceRecording() {
        val recorder = audioRecorder ?: return
        try {
            recordingFile = recorder.startRecording()
            uiState = uiState.copy(
                isRecording = true,
                recordingDuration = 0L,
                amplitudes = emptyList(),
            )
            startRecordingTimer()
            startAmplitudePolling()
        } catch (e: Exception) {
            uiState = uiState.copy(error = "Failed to start recording: ${e.message}")
        }
    }

    fun stopAndSendVoiceRecording() {
        // Polling is stopped before the recorder, so no amplitude is read from a stopped recorder.
        amplitudeJob?.cancel()
        timerJob?.cancel()

        val recorder = audioRecorder ?: return
        val file = recorder.stopRecording()

        // isSending stays true until the upload and send finish.
        uiState = uiState.copy(isSending = true, isRecording = false)

        if (file != null && file.exists()) {
            viewModelScope.launch {
                val uploader = mediaUploader ?: return@launch
                val result = uploader.uploadVoice(file)
                result.onSuccess { uploadResult ->
                    sendVoice(uploadResult.url)
                    uiState = uiState.copy(isSending = false)
                    // The local file is deleted only after a successful upload; after a failure it
                    // stays on disk.
                    file.delete()
                }.onFailure { error ->
                    uiState = uiState.copy(
                        error = "Upload failed: ${error.message}",
                        isSending = false,
                    )
                }
            }
        } else {
            uiState = uiState.copy(error = "Recording file not found", isSending = false)
        }
    }

    /**
     * Clears the waveform and duration so the next recording starts from zero.
     */
    fun cancelVoiceRecording() {
        amplitudeJob?.cancel()
        timerJob?.cancel()
        audioRecorder?.cancelRecording()
        recordingFile = null
        uiState = uiState.copy(
            isRecording = false,
            recordingDuration = 0L,
            amplitudes = emptyList(),
        )
    }

    // ── Video recording ────────────────────────────────────────────────

    fun startVideoRecording() {
        val recorder = videoRecorder ?: return
        try {
            recordingFile = recorder.startRecording()
            uiState = uiState.copy(
                isVideoRecording = true,
                recordingDuration = 0L,
            )
            startRecordingTimer()
        } catch (e: Exception) {
            uiState = uiState.copy(error = "Failed to start video recording: ${e.message}")
        }
    }

    fun stopAndSendVideoRecording() {
        timerJob?.cancel()

        val recorder = videoRecorder ?: return
        val file = recorder.stopRecording()

        uiState = uiState.copy(isSending = true, isVideoRecording = false)

        if (file != null && file.exists()) {
            viewModelScope.launch {
                val uploader = mediaUploader ?: return@launch
                val result = uploader.uploadVideo(file)
                result.onSuccess { uploadResult ->
                    sendVideo(uploadResult.url)
                    uiState = uiState.copy(isSending = false)
                    file.delete()
                }.onFailure { error ->
                    uiState = uiState.copy(
                        error = "Video upload failed: ${error.message}",
                        isSending = false,
                    )
                }
            }
        } else {
            uiState = uiState.copy(error = "Video file not found", isSending = false)
        }
    }

    fun cancelVideoRecording() {
        timerJob?.cancel()
        videoRecorder?.cancelRecording()
        recordingFile = null
        uiState = uiState.copy(
            isVideoRecording = false,
            recordingDuration = 0L,
        )
    }

    // ── Timer & amplitude ──────────────────────────────────────────────

    private fun startRecordingTimer() {
        // Any earlier timer is cancelled first, so only one counter ticks at a time.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            var seconds = 0L
            while (isActive) {
                // The first update comes one second after the start, so the duration counts whole
                // seconds elapsed.
                delay(1000)
                seconds++
                uiState = uiState.copy(recordingDuration = seconds)
            }
        }
    }

    /**
     * Samples every 100 ms and keeps the last 50, a five second window; when the 51st arrives, the
     * oldest one is dropped.
     */
    private fun startAmplitudePolling() {
        amplitudeJob?.cancel()
        amplitudeJob = viewModelScope.launch {
            val amps = mutableListOf<Int>()
            while (isActive) {
                delay(100)
                // With no recorder the sample is 0, so the waveform keeps moving flat.
                val amp = audioRecorder?.getAmplitude() ?: 0
                amps.add(amp)
                if (amps.size > 50) amps.removeAt(0)
                // A copy is published because the mutable list keeps changing on later ticks.
                uiState = uiState.copy(amplitudes = amps.toList())
            }
        }
    }

    // ── DB observation ─────────────────────────────────────────────────

    private fun observeDbMessages(channelId: String) {
        // Each emission replaces the whole message list, including older pages that loadMore added
        // and entries changed by the send callbacks.
        chatRepository.observeMessages(channelId).onEach { messages ->
            uiState = uiState.copy(messages = messages)
        }.launchIn(viewModelScope)
    }

    private fun observeTyping(channelId: String) {
        // The typing list shown is whatever the repository last emitted for this channel.
        chatRepository.observeTyping(channelId).onEach { typingUsers ->
            uiState = uiState.copy(typingUsers = typingUsers)
        }.launchIn(viewModelScope)
    }

    // ── Chat search ────────────────────────────────────────────────────

    fun setSearchActive(active: Boolean) {
        uiState = uiState.copy(isSearchActive = active)
        // Closing the search also drops a query still waiting in the debounce and clears all
        // matches.
        if (!active) {
            searchDebounceJob?.cancel()
            uiState = uiState.copy(
                searchQuery = "",
                matchedMessageIds = emptyList(),
                currentMatchIndex = -1,
            )
        }
    }

    fun updateSearchQuery(query: String) {
        uiState = uiState.copy(searchQuery = query)
        searchDebounceJob?.cancel()
        // A blank query clears the matches at once, without waiting for the debounce.
        if (query.isBlank()) {
            uiState = uiState.copy(matchedMessageIds = emptyList(), currentMatchIndex = -1)
            return
        }
        searchDebounceJob = viewModelScope.launch {
            // Waits 500 ms of silence after the last edit before matching, so typing does not run
            // a search on each key.
            delay(500)
            searchMessages(query)
        }
    }

    /**
     * A case-insensitive substring match over the messages currently loaded; messages with null
     * content never match.
     */
    private fun searchMessages(query: String) {
        val lowerQuery = query.lowercase()
        val matches = uiState.messages
            .filter { message ->
                message.content?.lowercase()?.contains(lowerQuery) == true
            }
            .map { it.id }
        // The first match is selected at once; -1 means none.
        uiState = uiState.copy(
            matchedMessageIds = matches,
            currentMatchIndex = if (matches.isNotEmpty()) 0 else -1,
        )
    }

    fun navigateToNextMatch() {
        val ids = uiState.matchedMessageIds
        if (ids.isEmpty()) return
        // Wraps around: with three matches, index 2 moves to 0.
        val nextIndex = (uiState.currentMatchIndex + 1) % ids.size
        uiState = uiState.copy(currentMatchIndex = nextIndex)
    }

    fun navigateToPreviousMatch() {
        val ids = uiState.matchedMessageIds
        if (ids.isEmpty()) return
        // Moving back from the first match, or from -1, goes to the last match.
        val prevIndex = if (uiState.currentMatchIndex <= 0) ids.size - 1 else uiState.currentMatchIndex - 1
        uiState = uiState.copy(currentMatchIndex = prevIndex)
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the recorders; the coroutines in viewModelScope are cancelled by the ViewModel
        // itself.
        audioRecorder?.release()
        videoRecorder?.release()
    }

    /**
     * Holds the pending debounced search, cancelled on each new query and when the search closes.
     */
    private var searchDebounceJob: kotlinx.coroutines.Job? = null
}
