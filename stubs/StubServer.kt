// Stand-in for the app's server (a local replacement for https://server.example and
// wss://server.example/ws): a small Ktor CIO server over in-memory state seeded from stubs/seed.json.
// Run: mvn -q test-compile exec:java  (settings: -Dstub.port, -Dstub.accessTtlSeconds, -Dstub.seed)
package com.midedor.stub

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** [state] may be handed over from a stopped server, so a restart keeps users, sessions and messages. */
class StubServer(
    port: Int = 0,
    accessTtlSeconds: Long = 900,
    seedPath: String = "stubs/seed.json",
    val state: StubState = StubState(File(seedPath).readText(), accessTtlSeconds),
) {
    private val server = embeddedServer(CIO, port = port, host = "0.0.0.0") { stubModule(state) }
    var port: Int = port
        private set
    val baseUrl get() = "http://127.0.0.1:$port"
    val wsUrl get() = "ws://127.0.0.1:$port/ws"

    /** Starts without blocking; afterwards [port] is the bound one. */
    fun start(): StubServer {
        server.start(wait = false)
        port = runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }
    fun stop() = server.stop(100, 1000)
}

fun Application.stubModule(st: StubState) {
    install(ContentNegotiation) { json(StubJson) }
    install(WebSockets) { pingPeriod = 15.seconds }
    // Every error answers {"message": ...}; 401 also carries WWW-Authenticate so the client refreshes.
    install(createApplicationPlugin("StubErrors") {
        on(CallFailed) { call, cause ->
            val (status, message) = when (cause) {
                is StubError -> cause.status to cause.message
                is BadRequestException -> 400 to "Некорректный запрос"
                else -> 500 to "Внутренняя ошибка: $cause".also { cause.printStackTrace() }
            }
            if (status == 401) call.response.header(HttpHeaders.WWWAuthenticate, "Bearer")
            call.respond(HttpStatusCode.fromValue(status), WireError(message))
        }
    })
    routing {
        apiRoutes(st)
        mediaRoutes(st)
        webSocket("/ws") {
            val (user, session) = try { st.authenticate(call.request.headers[HttpHeaders.Authorization]) } catch (e: StubError) {
                return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
            }
            if (user.verificationStatus != "verified") {
                return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized: аккаунт ожидает верификации (403)"))
            }
            val conn = st.connect(user.id, session.id)
            val writer = launch {
                for (text in conn.out) send(Frame.Text(text))
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Session ended")) // out closed by endSession
            }
            try {
                for (frame in incoming) if (frame is Frame.Text) st.onFrame(conn, frame.readText())
            } finally {
                writer.cancel()
                st.disconnect(conn)
            }
        }
    }
}

private fun setting(name: String, env: String, default: String) = System.getProperty(name) ?: System.getenv(env) ?: default

fun main() {
    val server = StubServer(
        port = setting("stub.port", "STUB_PORT", "8080").toInt(),
        accessTtlSeconds = setting("stub.accessTtlSeconds", "STUB_ACCESS_TTL_SECONDS", "900").toLong(),
        seedPath = setting("stub.seed", "STUB_SEED", "stubs/seed.json"),
    ).start()
    println("[stub] listening on port ${server.port}: ${server.baseUrl}/api/v1, ${server.wsUrl} (access token TTL ${server.state.accessTtlSeconds}s)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
