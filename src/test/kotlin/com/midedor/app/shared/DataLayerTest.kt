/*
 * Tests the shared data layer with classes taken from Koin or built by hand. It checks the chat
 * message cache and undoing a reaction, WebSocket frame parsing, a refused token refresh, and that
 * stored tokens and the PIN persist. The frame and refresh tests start their own embedded Ktor
 * servers on port 0 and read the actual port back from resolvedConnectors, so they need no fixed
 * port. runBlocking makes each test wait for its suspend calls.
 */
package com.midedor.app.shared

import com.midedor.app.AppTest
import com.midedor.app.security.AppLockManager
import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.storage.TokenStorageFactory
import com.midedor.shared.data.websocket.WebSocketEvent
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared layer's rules through its own classes, as Koin joins them, against the stand-in. */
class DataLayerTest : AppTest() {

    @Test
    fun messageCacheRoundTripAndReactionRollback() = runBlocking {
        // Signing in as maria first makes the chat calls authenticated; isMine on m-g2 depends on
        // it.
        koin<LoginUseCase>()("maria@midedor.test", "maria123").getOrThrow()
        val chat = koin<ChatRepository>()
        val page = chat.getMessages("ch-general").getOrThrow().items
        // The first value from observeMessages equals the fetched page, so fetching fills the
        // cache that observation reads.
        assertEquals(page, chat.observeMessages("ch-general").first())
        assertTrue(page.first { it.id == "m-g2" }.isMine)
        assertEquals("m-g2", page.first { it.id == "m-g3" }.replyTo?.messageId)

        // Reads m-g1's single reaction from the cache on every call, so each check sees the latest
        // cached state.
        fun thumbs() = runBlocking { chat.observeMessages("ch-general").first() }.first { it.id == "m-g1" }.reactions.single()
        assertTrue(thumbs().isReacted && thumbs().count == 2)
        // Maria has already reacted with this emoji, so the call removes her reaction: 2 becomes
        // 1, and the server keeps only u-ivan.
        chat.reactToMessage("m-g1", "👍").getOrThrow()
        assertTrue(!thumbs().isReacted && thumbs().count == 1)
        assertEquals(setOf("u-ivan"), stub.state.channels.getValue("ch-general").messages[0].reactions["👍"])

        stopServer()
        // With the server down the call fails, and the cached reaction must stay unreacted at 1,
        // so any change made before the failure is undone.
        assertTrue(chat.reactToMessage("m-g1", "👍").isFailure)
        assertTrue(!thumbs().isReacted && thumbs().count == 1)
    }

    /** WebSocketManager's frame parsing: missing fields, defaults, bad JSON, payload at the top level. */
    @Test
    fun socketFramesBecomeEvents() = runBlocking {
        // Six frames but only five events are taken, with Connected first; for the asserted order
        // to hold, the message.deleted frame and the presence.unknown frame must produce no event.
        val frames = listOf(
            """{"type":"message.deleted","data":{"message_id":"m1"}}""",
            """{"type":"typing.update","data":{"channel_id":"c1"}}""",
            """{"type":"error","data":{}}""",
            "not json",
            """{"type":"presence.unknown","data":{}}""",
            """{"type":"message.reaction_added","message_id":"m1","emoji":"👍","user_id":"u1"}""",
        )
        val server = embeddedServer(CIO, port = 0) {
            install(WebSockets)
            // Sends every frame, then holds the socket open for 10 s so that the connection stays
            // up while the events are read.
            routing { webSocket("/ws") { frames.forEach { send(Frame.Text(it)) }; delay(10_000) } }
        }.start()
        val port = server.engine.resolvedConnectors().first().port
        // An access token is saved to the storage before it is handed to the manager.
        val manager = WebSocketManager("ws://127.0.0.1:$port/ws", koin<TokenStorage>().apply { saveAccessToken("t") }, koin<Json>())
        // UNDISPATCHED starts collecting at once, before connect() is called, so the early
        // Connected event is not emitted before there is a listener.
        val events = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { manager.events.take(5).toList() } }
        manager.connect()
        val (connected, typing, unknown, parse, reaction) = events.await()
        assertEquals(WebSocketEvent.Connected, connected)
        // typing.update without a user list gives an empty list.
        assertEquals(WebSocketEvent.TypingUpdate("c1", emptyList()), typing)
        // An error frame with empty data gives the code UNKNOWN and the message "Unknown error".
        assertEquals(WebSocketEvent.Error("UNKNOWN", "Unknown error"), unknown)
        assertEquals("PARSE", (parse as WebSocketEvent.Error).code)
        // Reaction fields at the top level of the frame, with no data object, are still read.
        assertEquals(WebSocketEvent.ReactionAdded("m1", "👍", "u1"), reaction)
        manager.destroy()
        server.stop(0, 0)
    }

    /** A refresh that the server refuses with 401 fails the call and clears the tokens; it does not refresh again. */
    @Test
    fun refusedRefreshFailsTheCall() = runBlocking {
        // Both the profile call and the refresh answer 401, so the refresh cannot recover the
        // call.
        val server = embeddedServer(CIO, port = 0) {
            routing {
                get("/api/v1/profile") { call.respond(HttpStatusCode.Unauthorized) }
                post("/api/v1/auth/refresh") { call.respond(HttpStatusCode.Unauthorized) }
            }
        }.start()
        val port = server.engine.resolvedConnectors().first().port
        val tokens = koin<TokenStorage>().apply { saveAccessToken("a1"); saveRefreshToken("r1") }
        // The timeout ends the test if the client keeps retrying instead of failing.
        val result = withTimeout(10_000) { runCatching { ProfileApi(ApiClient("http://127.0.0.1:$port", tokens)).getProfile() } }
        assertTrue(result.isFailure)
        assertEquals(null, tokens.getRefreshToken())
        server.stop(0, 0)
    }

    @Test
    fun storedTokensAndPinSurviveANewInstance() {
        // Tokens and the PIN are written through one set of instances and read back through new
        // ones, so both must be kept in storage rather than only in memory.
        TokenStorageFactory(compose.activity).create().apply {
            saveAccessToken("a1")
            saveRefreshToken("r1")
        }
        AppLockManager(compose.activity).setPin("4321")
        val tokens = TokenStorageFactory(compose.activity).create()
        assertEquals("a1" to "r1", tokens.getAccessToken() to tokens.getRefreshToken())
        assertTrue(AppLockManager(compose.activity).verifyPin("4321"))
        assertTrue(!AppLockManager(compose.activity).verifyPin("1234"))
    }
}
