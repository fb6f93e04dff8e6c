/*
 * Keeps one authenticated WebSocket connection to a chat server, turns incoming JSON frames into
 * typed events on a shared flow and publishes the connection status on a state flow. connect()
 * starts a loop in the manager's own scope. The loop reads the access token, opens the socket with
 * a bearer header, flushes queued outgoing text and then reads frames until the socket ends or
 * fails, after which it waits a growing delay and tries again. The outgoing helpers build JSON
 * payloads and hand them to send, which writes at once when a session is connected and otherwise
 * queues the text under a mutex for the next connection. The loop, the send coroutines and
 * disconnect/destroy all share session, the connection state and the pending queue.
 */
package com.midedor.shared.data.websocket

import com.midedor.shared.data.api.dto.MessageDto
import com.midedor.shared.data.storage.TokenStorage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WebSocketManager(
    private val wsUrl: String,
    private val tokenStorage: TokenStorage,
    private val json: Json
) {
    /**
     * One client per manager, with only the WebSockets plugin installed; destroy closes it.
     */
    private val client = HttpClient {
        install(WebSockets)
    }

    /**
     * Non-null only while a connection's webSocket block is running, and cleared when it ends;
     * send reads it together with the state to choose between a direct write and the queue.
     */
    private var session: WebSocketSession? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
     * children; destroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var connectionJob: Job? = null
    /**
     * Counts reconnects since the last successful connection; it is reset to 0 once a connection
     * opens.
     */
    private var reconnectAttempt = 0
    /**
     * Both delays are in milliseconds.
     */
    private val maxReconnectDelay = 30_000L
    private val baseReconnectDelay = 1_000L

    /**
     * With replay 0, events emitted while nothing is collecting are dropped; with collectors, emit
     * suspends only once 64 events are buffered ahead of the slowest one.
     */
    private val _events = MutableSharedFlow<WebSocketEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WebSocketEvent> = _events.asSharedFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Guards pendingMessages, which holds serialized JSON text waiting for a connected session.
     */
    private val pendingMessagesMutex = Mutex()
    private val pendingMessages = mutableListOf<String>()

    /**
     * Returns early only for CONNECTED or CONNECTING. Calling it while RECONNECTING cancels the
     * loop during its backoff delay and starts a new one at once, keeping reconnectAttempt.
     */
    fun connect() {
        if (_connectionState.value == ConnectionState.CONNECTED ||
            _connectionState.value == ConnectionState.CONNECTING
        ) return

        connectionJob?.cancel()
        connectionJob = scope.launch {
            connectLoop()
        }
    }

    /**
     * Cancels the loop first so it does not reconnect. The state is still set and Disconnected
     * emitted when there is no session, and a failing close is ignored.
     */
    fun disconnect() {
        connectionJob?.cancel()
        scope.launch {
            try {
                session?.close(CloseReason(CloseReason.Codes.NORMAL, "User disconnect"))
            } catch (_: Exception) { }
            session = null
            _connectionState.value = ConnectionState.DISCONNECTED
            _events.emit(WebSocketEvent.Disconnected)
        }
    }

    /**
     * Each pass is one connection attempt. The loop ends only when no token is available or the
     * coroutine is cancelled.
     */
    private suspend fun connectLoop() {
        while (currentCoroutineContext().isActive) {
            _connectionState.value = ConnectionState.CONNECTING

            // Read on every pass, so a reconnect uses whatever token is stored at that moment.
            val token = tokenStorage.getAccessToken()
            // A missing token ends the loop without retrying; the caller must call connect again.
            if (token == null) {
                _connectionState.value = ConnectionState.DISCONNECTED
                _events.emit(WebSocketEvent.Error("AUTH", "No access token available"))
                break
            }

            try {
                client.webSocket(
                    urlString = wsUrl,
                    request = {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                ) {
                    // Set before the state becomes CONNECTED, so send finds a session once it sees
                    // CONNECTED.
                    session = this
                    _connectionState.value = ConnectionState.CONNECTED
                    reconnectAttempt = 0
                    _events.emit(WebSocketEvent.Connected)

                    // Flush pending messages
                    flushPendingMessages()

                    // The loop ends when the incoming channel closes; control then falls through
                    // to the reconnect step, so a close by the server also leads to a reconnect.
                    for (frame in incoming) {
                        when (frame) {
                            is Frame.Text -> {
                                handleIncomingMessage(frame.readText())
                            }
                            is Frame.Close -> {
                                _connectionState.value = ConnectionState.DISCONNECTED
                                _events.emit(WebSocketEvent.Disconnected)
                            }
                            else -> { }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from disconnect, connect or destroy stops the loop
                // instead of counting as a failure and being retried.
                throw e
            } catch (_: Exception) {
                // Any other failure, such as a refused connection, a rejected handshake or a read
                // error, is reported as Disconnected and then retried.
                _connectionState.value = ConnectionState.DISCONNECTED
                _events.emit(WebSocketEvent.Disconnected)
            }

            // Cleared before the backoff, so sends made during the delay go to the queue.
            session = null

            if (currentCoroutineContext().isActive) {
                // Delay is 1000 times 2 to the attempt count, capped at 30000: attempts 1 to 4
                // give 2000, 4000, 8000 and 16000, and from attempt 5 on the value is 32000,
                // capped to 30000. Capping the shift at 5 keeps the value from growing.
                reconnectAttempt++
                val delayMs = (baseReconnectDelay * (1L shl minOf(reconnectAttempt, 5)))
                    .coerceAtMost(maxReconnectDelay)
                _events.emit(WebSocketEvent.Reconnecting)
                _connectionState.value = ConnectionState.RECONNECTING
                delay(delayMs)
            } else {
                break
            }
        }
    }

    /**
     * Any exception, whether from decoding the type or from the payload decoding in parseEvent,
     * becomes a PARSE error event instead of ending the frame loop. A null result, from an unknown
     * type or missing fields, emits nothing.
     */
    private suspend fun handleIncomingMessage(text: String) {
        try {
            val wsMessage = json.decodeFromString<WsIncomingMessage>(text)
            val event = parseEvent(wsMessage, text)
            event?.let { _events.emit(it) }
        } catch (e: Exception) {
            _events.emit(WebSocketEvent.Error("PARSE", "Failed to parse: ${e.message}"))
        }
    }

    private fun parseEvent(wsMessage: WsIncomingMessage, rawText: String): WebSocketEvent? {
        // The raw text is parsed a second time to get the payload: the "data" field when present,
        // otherwise the whole object, so both wrapped and flat payloads decode.
        val jsonObj = json.parseToJsonElement(rawText).jsonObject
        val data = jsonObj["data"] ?: jsonObj

        return when (wsMessage.type) {
            "message.new" -> {
                val msg = json.decodeFromJsonElement<MessageDto>(data)
                WebSocketEvent.NewMessage(msg)
            }
            "message.updated" -> {
                val msg = json.decodeFromJsonElement<MessageDto>(data)
                WebSocketEvent.UpdatedMessage(msg)
            }
            "message.deleted" -> {
                val obj = data.jsonObject
                // A missing required field returns null and drops the event. A value that is not a
                // primitive throws and is reported as PARSE, and content turns a JSON null into
                // the text null.
                val messageId = obj["message_id"]?.jsonPrimitive?.content ?: return null
                val channelId = obj["channel_id"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.DeletedMessage(messageId, channelId)
            }
            "message.reaction_added" -> {
                val obj = data.jsonObject
                val messageId = obj["message_id"]?.jsonPrimitive?.content ?: return null
                val emoji = obj["emoji"]?.jsonPrimitive?.content ?: return null
                val userId = obj["user_id"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.ReactionAdded(messageId, emoji, userId)
            }
            "message.reaction_removed" -> {
                val obj = data.jsonObject
                val messageId = obj["message_id"]?.jsonPrimitive?.content ?: return null
                val emoji = obj["emoji"]?.jsonPrimitive?.content ?: return null
                val userId = obj["user_id"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.ReactionRemoved(messageId, emoji, userId)
            }
            "typing.update" -> {
                val obj = data.jsonObject
                val channelId = obj["channel_id"]?.jsonPrimitive?.content ?: return null
                // An absent users field gives an empty list, while a present but malformed one
                // throws.
                val users = obj["users"]?.let {
                    json.decodeFromJsonElement<List<TypingUserDto>>(it)
                } ?: emptyList()
                WebSocketEvent.TypingUpdate(channelId, users)
            }
            "presence.update" -> {
                val obj = data.jsonObject
                val userId = obj["user_id"]?.jsonPrimitive?.content ?: return null
                val status = obj["status"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.PresenceUpdate(userId, status)
            }
            "user.banned" -> {
                // Both fields are optional here; contentOrNull maps a JSON null to null.
                val channelId = data.jsonObject["channel_id"]?.jsonPrimitive?.contentOrNull
                val reason = data.jsonObject["reason"]?.jsonPrimitive?.contentOrNull
                WebSocketEvent.UserBanned(channelId, reason)
            }
            "messages.batch" -> {
                val obj = data.jsonObject
                val channelId = obj["channel_id"]?.jsonPrimitive?.content ?: return null
                val messages = obj["messages"]?.let {
                    json.decodeFromJsonElement<List<MessageDto>>(it)
                } ?: emptyList()
                WebSocketEvent.MessageBatch(channelId, messages)
            }
            "error" -> {
                val obj = data.jsonObject
                // Server errors are never dropped for missing fields; defaults fill them in.
                val code = obj["code"]?.jsonPrimitive?.content ?: "UNKNOWN"
                val message = obj["message"]?.jsonPrimitive?.content ?: "Unknown error"
                WebSocketEvent.Error(code, message)
            }
            "channel.permissions_updated" -> {
                val obj = data.jsonObject
                val channelId = obj["channel_id"]?.jsonPrimitive?.content ?: return null
                // Without permissions the event is dropped; a malformed object throws and becomes
                // a PARSE error.
                val permissionsEl = obj["permissions"] ?: return null
                val permissions = json.decodeFromJsonElement<ChannelPermissionsDto>(permissionsEl)
                WebSocketEvent.PermissionsUpdated(channelId, permissions)
            }
            else -> null
        }
    }

    // --- Outgoing messages ---

    fun sendMessage(channelId: String, content: String?, msgType: String = "text", mediaUrl: String? = null, replyToId: String? = null) {
        // Null optional fields are left out of the payload rather than written as JSON null.
        val payload = buildJsonObject {
            put("type", "message.send")
            put("channel_id", channelId)
            if (content != null) put("content", content)
            put("msg_type", msgType)
            if (mediaUrl != null) put("media_url", mediaUrl)
            if (replyToId != null) put("reply_to_id", replyToId)
        }
        // Every outgoing helper serializes its payload and goes through send, and returns before
        // anything is written.
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun editMessage(messageId: String, content: String) {
        val payload = buildJsonObject {
            put("type", "message.edit")
            put("message_id", messageId)
            put("content", content)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun deleteMessage(messageId: String) {
        val payload = buildJsonObject {
            put("type", "message.delete")
            put("message_id", messageId)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun reactToMessage(messageId: String, emoji: String) {
        val payload = buildJsonObject {
            put("type", "message.react")
            put("message_id", messageId)
            put("emoji", emoji)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun unreactToMessage(messageId: String, emoji: String) {
        val payload = buildJsonObject {
            put("type", "message.unreact")
            put("message_id", messageId)
            put("emoji", emoji)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun startTyping(channelId: String) {
        val payload = buildJsonObject {
            put("type", "typing.start")
            put("channel_id", channelId)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun stopTyping(channelId: String) {
        val payload = buildJsonObject {
            put("type", "typing.stop")
            put("channel_id", channelId)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    fun syncMessages(channelId: String, lastMessageId: String) {
        val payload = buildJsonObject {
            put("type", "messages.sync")
            put("channel_id", channelId)
            put("last_message_id", lastMessageId)
        }
        send(json.encodeToString(JsonObject.serializer(), payload))
    }

    /**
     * Takes one snapshot of session so the launched write uses the same session that was checked.
     * A write that throws puts the text on the queue, to be retried on the next connection.
     */
    private fun send(text: String) {
        val currentSession = session
        if (currentSession != null && _connectionState.value == ConnectionState.CONNECTED) {
            scope.launch {
                try { currentSession.send(Frame.Text(text)) } catch (_: Exception) {
                    scope.launch {
                        pendingMessagesMutex.withLock { pendingMessages.add(text) }
                    }
                }
            }
        } else {
            // Queue for later delivery
            scope.launch {
                pendingMessagesMutex.withLock { pendingMessages.add(text) }
            }
        }
    }

    /**
     * Runs inside the webSocket block before frames are read, so session is the new connection and
     * no incoming frame is handled until the flush is done; messages go out in queue order.
     */
    private suspend fun flushPendingMessages() {
        // Copy and clear under the lock, so sends queued during the flush wait for the next
        // connection and are not lost. A send that fails goes back to the queue.
        val messages: List<String> = pendingMessagesMutex.withLock {
            val copy = pendingMessages.toList()
            pendingMessages.clear()
            copy
        }
        for (msg in messages) {
            try {
                session?.send(Frame.Text(msg))
            } catch (_: Exception) {
                pendingMessagesMutex.withLock { pendingMessages.add(msg) }
            }
        }
    }

    /**
     * Unlike disconnect, emits no Disconnected event. After scope.cancel, coroutines launched by
     * connect or send in this scope do not run, and the client is closed, so the manager is not
     * meant to be used again.
     */
    @Throws(IOException::class)
    fun destroy() {
        connectionJob?.cancel()
        try {
            session?.let { s ->
                // Outside this manager's scope, so the cancel below does not stop the close.
                CoroutineScope(Dispatchers.Default).launch {
                    try { s.close(CloseReason(CloseReason.Codes.NORMAL, "Destroy")) } catch (_: Exception) { }
                }
            }
        } catch (_: Exception) { }
        session = null
        _connectionState.value = ConnectionState.DISCONNECTED
        scope.cancel()
        client.close()
    }
}
