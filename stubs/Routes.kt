// Stand-in for the app's server (a local replacement for https://server.example):
// the HTTP endpoints under /api/v1 and /media. Each reads the request and calls StubState.
package com.midedor.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.json.JsonObject

suspend inline fun <reified T> ApplicationCall.jsonBody(): T =
    try { StubJson.decodeFromString<T>(receiveChannel().toByteArray().decodeToString().ifBlank { "{}" }) }
    catch (e: IllegalArgumentException) { stubFail(400, "Некорректный запрос") }

private fun ApplicationCall.p(name: String) = parameters[name] ?: stubFail(400, "Нет параметра $name")
private fun ApplicationCall.limit(default: Int) =
    (request.queryParameters["limit"]?.let { it.toIntOrNull() ?: stubFail(400, "Некорректный limit") } ?: default).coerceIn(1, 100)
private suspend fun ApplicationCall.ok() = respond(JsonObject(emptyMap()))

fun Route.apiRoutes(st: StubState) = route("/api/v1") {
    fun ApplicationCall.me() = st.authenticate(request.headers[HttpHeaders.Authorization])
    fun ApplicationCall.user() = me().first
    /** Guest reads: no Authorization header means a guest; a bad token is still 401 (so the client refreshes). */
    fun ApplicationCall.viewer() = request.headers[HttpHeaders.Authorization]?.let { me().first.id }
    fun ApplicationCall.member() = user().also(st::requireVerified)
    fun ApplicationCall.staff() = user().also(st::requireStaff)

    // auth
    post("/auth/register") { call.respond(WireRegistered(st.userDto(st.register(call.jsonBody())))) }
    get("/auth/pending-credentials") { call.respond(st.pendingCredentials(call.p("userId"))) }
    post("/auth/acknowledge-credentials") { st.acknowledgeCredentials(call.p("userId")); call.ok() }
    post("/auth/login") {
        call.respond(st.login(call.jsonBody(), call.request.headers[HttpHeaders.UserAgent], call.request.origin.remoteAddress))
    }
    post("/auth/refresh") { call.respond(st.refresh(call.jsonBody<RefreshReq>().refreshToken)) }
    post("/auth/logout") { st.endSession(call.me().second.id); call.ok() }
    get("/auth/sessions") { val (u, s) = call.me(); call.respond(st.sessionsOf(u, s.id)) }
    delete("/auth/sessions/{id}") { st.deleteSession(call.user(), call.p("id")); call.ok() }
    post("/auth/change-password") { st.changePassword(call.user(), call.jsonBody()); call.ok() }

    // profile
    get("/profile") { call.respond(st.tx { userDto(call.user()) }) }
    put("/profile") { call.respond(st.updateProfile(call.user(), call.jsonBody())) }
    get("/profile/notifications") { call.respond(st.tx { call.user().notifications }) }
    put("/profile/notifications") { call.respond(st.setNotifications(call.user(), call.jsonBody())) }
    post("/profile/push-token") { st.addPushToken(call.user(), call.jsonBody()); call.ok() }

    // admin
    get("/admin/users") { call.staff(); call.respond(st.tx { users.values.map(::userDto) }) }
    get("/admin/users/{id}") { call.staff(); call.respond(st.tx { userDto(user(call.p("id"))) }) }
    post("/admin/users/{id}/verify") { call.staff(); call.respond(st.verify(call.p("id"))) }
    post("/admin/users/{id}/reject") { call.staff(); call.respond(st.reject(call.p("id"))) }

    // feed
    get("/feed") { call.respond(st.feed(call.viewer(), call.request.queryParameters["cursor"], call.limit(20))) }
    get("/feed/pinned") { call.respond(st.pinned(call.viewer())) }
    get("/posts/{id}") { call.respond(st.postOf(call.p("id"), call.viewer())) }
    post("/posts/{id}/reactions") { st.like(call.user(), call.p("id"), true); call.ok() }
    delete("/posts/{id}/reactions") { st.like(call.user(), call.p("id"), false); call.ok() }
    get("/posts/{id}/comments") {
        call.respond(st.comments(call.p("id"), call.viewer(), call.request.queryParameters["cursor"], call.limit(20)))
    }
    post("/posts/{id}/comments") { val u = call.user(); call.respond(st.addComment(u, call.p("id"), call.jsonBody<TextReq>().text)) }
    delete("/comments/{id}") { st.deleteComment(call.user(), call.p("id")); call.ok() }

    // chat
    get("/channels") { call.respond(st.channelsFor(call.member())) }
    get("/channels/{id}") { call.respond(st.channelFor(call.member(), call.p("id"))) }
    get("/channels/{id}/messages") {
        call.respond(st.messages(call.member(), call.p("id"), call.request.queryParameters["cursor"], call.limit(50)))
    }
    post("/channels/{id}/join") { st.join(call.member(), call.p("id")); call.ok() }
    post("/channels/{id}/leave") { st.leave(call.member(), call.p("id")); call.ok() }
    put("/channels/{id}/read") { val u = call.member(); st.markRead(u, call.p("id"), call.jsonBody<ReadReq>().lastMessageId); call.ok() }
    route("/channels/{id}/messages/{mid}/reactions") {
        post { val u = call.member(); st.react(u, call.p("id"), call.p("mid"), call.jsonBody<EmojiReq>().emoji, true); call.ok() }
        delete { val u = call.member(); st.react(u, call.p("id"), call.p("mid"), call.jsonBody<EmojiReq>().emoji, false); call.ok() }
    }
    post("/channels/{id}/messages") {
        val u = call.member()
        val r = call.jsonBody<SendReq>()
        call.respond(st.send(u, call.p("id"), r.content, r.type, r.mediaUrl, r.replyToId, r.mediaMetadata))
    }

    // media: one multipart part named "file"
    post("/media/upload/{kind?}") {
        val u = call.user()
        val kind = call.parameters["kind"]
        if (kind != null && kind !in setOf("voice", "video", "avatar")) stubFail(404, "Не найдено")
        var file: Triple<String, String, ByteArray>? = null
        call.receiveMultipart(formFieldLimit = 200L shl 20).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file" && file == null) {
                file = Triple(part.originalFileName ?: "file", part.contentType?.toString() ?: "application/octet-stream",
                    part.provider().toByteArray())
            }
            part.dispose()
        }
        val (name, type, bytes) = file ?: stubFail(400, "Нет файла (часть \"file\")")
        val o = call.request.origin
        call.respond(st.addUpload(u, kind == "avatar", name, type, bytes, "${o.scheme}://${o.serverHost}:${o.serverPort}"))
    }
    route("{...}") { handle { stubFail(404, "Не найдено") } }
}

fun Route.mediaRoutes(st: StubState) = get("/media/{id}/{name}") {
    val up = st.tx { uploads[call.p("id")] } ?: stubFail(404, "Файл не найден")
    call.respondBytes(up.bytes, runCatching { ContentType.parse(up.contentType) }.getOrDefault(ContentType.Application.OctetStream))
}
