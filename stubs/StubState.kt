// Stand-in for the app's server (a local replacement for https://server.example):
// its whole in-memory state and every rule, behind one lock. Routes and the web socket call in here.
package com.midedor.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class StubError(val status: Int, override val message: String) : Exception(message)
fun stubFail(status: Int, message: String): Nothing = throw StubError(status, message)

class StubUser(
    val id: String, var name: String, var email: String?, var phone: String?, var password: String?, var role: String,
    var verificationStatus: String, var statusText: String?, var avatarUrl: String?, val createdAt: String,
    var pendingPassword: Boolean = false, val pushTokens: MutableMap<String, String> = linkedMapOf(), // token -> platform
    var notifications: WireNotifications = WireNotifications(),
)
class StubSession(
    val id: String, val userId: String, val createdAt: Long, val expiresAt: Long, val deviceName: String?, val platform: String?,
    val ipAddress: String?, var accessToken: String, var accessExpiresAt: Long, var refreshToken: String,
)
class StubComment(val id: String, val postId: String, val userId: String, val text: String, val createdAt: String)
class StubPost(
    val id: String, var title: String?, var body: String, val authorId: String, val createdAt: String, var pinned: Boolean,
    var methodology: Boolean, val mediaUrls: MutableList<String> = mutableListOf(), val likes: MutableSet<String> = linkedSetOf(),
    val comments: MutableList<StubComment> = mutableListOf(),
)
class StubMessage(
    val id: String, val channelId: String, val senderId: String, var content: String?, val type: String, var mediaUrl: String?,
    val replyToId: String?, val createdAt: String, var editedAt: String? = null, var deletedAt: String? = null,
    val reactions: MutableMap<String, MutableSet<String>> = linkedMapOf(), // emoji -> user ids
    val mediaMetadata: JsonElement? = null,
)
/** Members: every verified user not in [left]. [messages] are oldest first; [readUpTo]: user id -> last read message id. */
class StubChannel(
    val id: String, var name: String, var description: String?, var allowText: Boolean, var allowVoice: Boolean,
    var allowVideo: Boolean, var allowReactions: Boolean, val messages: MutableList<StubMessage> = mutableListOf(),
    val left: MutableSet<String> = mutableSetOf(), val readUpTo: MutableMap<String, String> = mutableMapOf(),
)
class StubUpload(val id: String, val userId: String, val fileName: String, val contentType: String, val bytes: ByteArray)
/** One open web socket; frames queued on [out] are written by the socket's own coroutine. */
class StubSocket(val userId: String, val sessionId: String) { val out = Channel<String>(Channel.UNLIMITED) }

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
/** ISO-8601 UTC with milliseconds, never ".000" (the client sorts timestamps as text). */
fun isoTime(ms: Long): String = ISO.format(Instant.ofEpochMilli(if (ms % 1000 == 0L) ms + 1 else ms))

private const val BAD_LOGIN = "Неверный e-mail/телефон или пароль"
private const val PW_CHARS = "abcdefghjkmnpqrstuvwxyzACDEFGHJKLMNPQRSTUVWXYZ23456789"
private const val SESSION_DAYS = 30L

class StubState(seedJson: String, @Volatile var accessTtlSeconds: Long = 900) {
    val users = LinkedHashMap<String, StubUser>()
    val sessions = LinkedHashMap<String, StubSession>()
    val posts = LinkedHashMap<String, StubPost>()
    val channels = LinkedHashMap<String, StubChannel>()
    val uploads = LinkedHashMap<String, StubUpload>()
    val sockets = mutableListOf<StubSocket>()
    private val issued = HashMap<String, String>()
    val typing = HashMap<String, LinkedHashSet<String>>() // channel id -> typing user ids
    private val rnd = SecureRandom()
    private var lastMs = 0L

    /** Runs [block] under the state's single lock: use it to read or arrange state from tests. */
    fun <T> tx(block: StubState.() -> T): T = synchronized(this) { block() }
    fun issuedPassword(userId: String): String? = tx { issued[userId] }
    /** Makes every current access token expired (the refresh tokens stay valid). */
    fun expireAccessTokens() = tx { sessions.values.forEach { it.accessExpiresAt = 0 } }

    init {
        val seed = StubJson.decodeFromString<Seed>(seedJson)
        fun at(s: String) = Instant.parse(s).toEpochMilli().also { lastMs = maxOf(lastMs, it + 1) }.let(::isoTime)
        for (u in seed.users) users[u.id] = StubUser(u.id, u.name, u.email, u.phone, u.password, u.role, u.status, u.statusText, null, at(u.at))
        for (c in seed.channels) {
            val ch = StubChannel(c.id, c.name, c.description, c.allowText, c.allowVoice, c.allowVideo, c.allowReactions)
            for (m in c.messages.sortedBy { Instant.parse(it.at) }) {
                require(m.from in users) { "seed: unknown user ${m.from}" }
                ch.messages += StubMessage(m.id, ch.id, m.from, m.text, "text", null, m.replyTo, at(m.at)).also { msg ->
                    m.reactions.forEach { (emoji, who) -> msg.reactions[emoji] = who.toMutableSet() }
                }
            }
            channels[ch.id] = ch
        }
        for (p in seed.posts) {
            val post = StubPost(p.id, p.title, p.body, p.author, at(p.at), p.pinned, p.methodology, likes = p.likes.toMutableSet())
            p.comments.forEach { post.comments += StubComment(it.id, p.id, it.from, it.text, at(it.at)) }
            posts[p.id] = post
        }
    }

    // ---- helpers (call with the lock held)
    private fun now(): String {
        var t = maxOf(System.currentTimeMillis(), lastMs + 1)
        if (t % 1000 == 0L) t++
        lastMs = t
        return isoTime(t)
    }
    private fun newId() = UUID.randomUUID().toString()
    private fun token() = ByteArray(24).also(rnd::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun digits(s: String?) = s?.filter(Char::isDigit)?.ifEmpty { null }
    private fun byEmail(e: String?) = e?.trim()?.ifEmpty { null }?.let { v -> users.values.find { it.email.equals(v, true) } }
    private fun byPhone(p: String?) = digits(p)?.let { d -> users.values.find { digits(it.phone) == d } }
    fun user(id: String) = users[id] ?: stubFail(404, "Пользователь не найден")
    fun isMember(ch: StubChannel, u: StubUser) = u.verificationStatus == "verified" && u.id !in ch.left
    private fun channel(id: String) = channels[id] ?: stubFail(404, "Канал не найден")
    private fun post(id: String) = posts[id] ?: stubFail(404, "Публикация не найдена")
    private fun message(id: String) =
        channels.values.firstNotNullOfOrNull { ch -> ch.messages.find { it.id == id } } ?: stubFail(404, "Сообщение не найдено")
    private fun <T, R> page(all: List<T>, from: Int, limit: Int, map: (T) -> R): WirePage<R> {
        val start = from.coerceIn(0, all.size)
        val end = minOf(all.size, start + limit)
        return WirePage(all.subList(start, end).map(map), if (end < all.size) "$end" else null, end < all.size)
    }
    private fun offset(cursor: String?) = cursor?.let { it.toIntOrNull() ?: stubFail(400, "Некорректный курсор") } ?: 0

    // ---- DTOs as seen by one viewer
    fun userDto(u: StubUser) = WireUser(u.id, u.name, u.email, u.phone, u.avatarUrl, u.statusText, u.role, u.verificationStatus, u.createdAt)
    private fun postDto(p: StubPost, viewer: String?) = users[p.authorId].let { a ->
        WirePost(p.id, p.title, p.body, a?.name ?: "Редакция", a?.avatarUrl, p.mediaUrls.toList(), p.pinned, p.methodology,
            p.likes.size, p.comments.size, viewer in p.likes, p.createdAt, p.createdAt)
    }
    private fun commentDto(c: StubComment, viewer: String?) = users[c.userId].let { a ->
        WireComment(c.id, c.postId, a?.name ?: "Удалённый пользователь", a?.avatarUrl, c.text, c.createdAt, c.userId == viewer)
    }
    fun messageDto(m: StubMessage, viewer: String?): WireMessage {
        val s = users[m.senderId]
        val r = m.replyToId?.let { id -> channels[m.channelId]?.messages?.find { it.id == id } }
        return WireMessage(
            m.id, m.channelId, m.senderId, s?.let { WireSender(it.id, it.name, it.avatarUrl, it.role) }, m.content, m.type,
            m.mediaUrl, m.mediaMetadata, replyToId = m.replyToId,
            replyTo = r?.let { WireReply(it.id, users[it.senderId]?.name ?: "?", it.content?.take(100)) },
            reactions = m.reactions.filterValues { it.isNotEmpty() }.map { (e, who) -> WireReaction(e, who.size, viewer in who, who.toList()) },
            createdAt = m.createdAt, editedAt = m.editedAt, deletedAt = m.deletedAt, isMine = m.senderId == viewer,
        )
    }
    private fun channelDto(ch: StubChannel, viewer: String): WireChannel {
        val read = ch.readUpTo[viewer]?.let { id -> ch.messages.indexOfFirst { it.id == id } } ?: -1
        val unread = ch.messages.drop(read + 1).count { it.senderId != viewer && it.deletedAt == null }
        val members = users.values.filter { isMember(ch, it) }.map { it.id }.toSet()
        val online = sockets.map { it.userId }.filter { it in members }.toSet().size
        return WireChannel(ch.id, ch.name, ch.description, "public", members.size, online, unread,
            ch.messages.lastOrNull()?.let { messageDto(it, viewer) }, ch.allowText, ch.allowVoice, ch.allowVideo, ch.allowReactions)
    }

    // ---- auth
    fun authenticate(authorization: String?): Pair<StubUser, StubSession> = tx {
        val t = authorization?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        val s = sessions.values.find { it.accessToken == t } ?: stubFail(401, "Unauthorized")
        val now = System.currentTimeMillis()
        if (s.accessExpiresAt <= now || s.expiresAt <= now) stubFail(401, "Unauthorized")
        (users[s.userId] ?: stubFail(401, "Unauthorized")) to s
    }
    fun requireStaff(u: StubUser) { if (u.role != "admin" && u.role != "moderator") stubFail(403, "Недостаточно прав") }
    fun requireVerified(u: StubUser) {
        if (u.verificationStatus != "verified") stubFail(403, "Unauthorized: аккаунт ожидает верификации (403)")
    }

    fun register(r: RegisterReq): StubUser = tx {
        val email = r.email?.trim()?.ifEmpty { null }
        val phone = r.phone?.trim()?.ifEmpty { null }
        if (r.name.isBlank()) stubFail(400, "Укажите имя")
        if (email == null && phone == null) stubFail(400, "Укажите e-mail или телефон")
        if (phone != null && digits(phone) == null) stubFail(400, "Некорректный номер телефона")
        if (byEmail(email) != null) stubFail(409, "Этот e-mail уже зарегистрирован")
        if (byPhone(phone) != null) stubFail(409, "Этот телефон уже зарегистрирован")
        StubUser(newId(), r.name.trim(), email, phone, null, "user", "pending", null, null, now()).also { users[it.id] = it }
    }
    fun pendingCredentials(userId: String) = tx { WirePending(user(userId).pendingPassword) }
    fun acknowledgeCredentials(userId: String) = tx { user(userId).pendingPassword = false }

    fun login(r: LoginReq, userAgent: String?, ip: String?): WireAuth = tx {
        val u = (if (r.email.isNullOrBlank()) byPhone(r.phone) else byEmail(r.email)) ?: stubFail(400, BAD_LOGIN)
        if (u.verificationStatus == "rejected") stubFail(403, "Заявка на регистрацию отклонена")
        if (u.password == null || u.password != r.password) stubFail(400, BAD_LOGIN)
        val now = System.currentTimeMillis()
        val platform = if (userAgent?.contains("android", true) == true) "android" else null
        val s = StubSession(newId(), u.id, now, now + SESSION_DAYS * 86_400_000, userAgent, platform, ip,
            token(), now + accessTtlSeconds * 1000, token())
        sessions[s.id] = s
        WireAuth(WireTokens(s.accessToken, s.refreshToken), userDto(u))
    }
    fun refresh(refreshToken: String): WireTokens = tx {
        val now = System.currentTimeMillis()
        val s = sessions.values.find { it.refreshToken == refreshToken && it.expiresAt > now }
            ?: stubFail(400, "Сессия недействительна, войдите снова")
        s.accessToken = token(); s.refreshToken = token(); s.accessExpiresAt = now + accessTtlSeconds * 1000
        WireTokens(s.accessToken, s.refreshToken)
    }
    /** Ends a session: its tokens stop working and its web sockets are closed. */
    fun endSession(id: String) = tx {
        sessions.remove(id)
        sockets.filter { it.sessionId == id }.forEach { it.out.close() }
    }
    fun sessionsOf(u: StubUser, currentId: String) = tx {
        sessions.values.filter { it.userId == u.id }.map {
            WireSession(it.id, WireDevice(it.platform, deviceName = it.deviceName), it.ipAddress,
                isoTime(it.createdAt), isoTime(it.expiresAt), it.id == currentId)
        }
    }
    fun deleteSession(u: StubUser, id: String) = tx {
        if (sessions[id]?.userId != u.id) stubFail(404, "Сессия не найдена")
        endSession(id)
    }
    fun changePassword(u: StubUser, r: ChangePasswordReq) = tx {
        if (u.password == null || u.password != r.oldPassword) stubFail(400, "Неверный текущий пароль")
        if (r.newPassword.isBlank()) stubFail(400, "Новый пароль не может быть пустым")
        u.password = r.newPassword
    }

    // ---- profile
    fun updateProfile(u: StubUser, r: ProfileReq) = tx {
        r.name?.let { if (it.isBlank()) stubFail(400, "Имя не может быть пустым"); u.name = it.trim() }
        r.statusText?.let { u.statusText = it.trim().ifEmpty { null } }
        userDto(u)
    }
    fun setNotifications(u: StubUser, n: WireNotifications) = tx { u.notifications = n; n }
    fun addPushToken(u: StubUser, r: PushTokenReq) = tx {
        if (r.token.isBlank()) stubFail(400, "Пустой токен")
        u.pushTokens[r.token] = r.platform
    }

    // ---- admin
    fun verify(id: String): WireUser = tx {
        val u = user(id)
        val pw = (1..8).map { PW_CHARS[rnd.nextInt(PW_CHARS.length)] }.joinToString("")
        u.verificationStatus = "verified"; u.password = pw; u.pendingPassword = true
        issued[id] = pw
        println("[stub] password for ${u.email ?: u.phone}: $pw") // stands in for e-mail/SMS delivery
        userDto(u)
    }
    fun reject(id: String): WireUser = tx {
        val u = user(id)
        u.verificationStatus = "rejected"; u.pendingPassword = false
        sessions.values.filter { it.userId == id }.map { it.id }.forEach(::endSession)
        userDto(u)
    }

    // ---- feed (viewer null = guest)
    fun feed(viewer: String?, cursor: String?, limit: Int) = tx {
        val all = posts.values.sortedWith(compareByDescending<StubPost> { it.createdAt }.thenByDescending { it.id })
        page(all, offset(cursor), limit) { postDto(it, viewer) }
    }
    fun pinned(viewer: String?) = tx { posts.values.filter { it.pinned }.sortedByDescending { it.createdAt }.map { postDto(it, viewer) } }
    fun postOf(id: String, viewer: String?) = tx { postDto(post(id), viewer) }
    fun like(u: StubUser, postId: String, on: Boolean) = tx { post(postId).likes.let { if (on) it.add(u.id) else it.remove(u.id) } }
    fun comments(postId: String, viewer: String?, cursor: String?, limit: Int) = tx {
        page(post(postId).comments.sortedBy { it.createdAt }, offset(cursor), limit) { commentDto(it, viewer) }
    }
    fun addComment(u: StubUser, postId: String, text: String) = tx {
        val p = post(postId)
        if (text.isBlank()) stubFail(400, "Комментарий не может быть пустым")
        StubComment(newId(), p.id, u.id, text.trim(), now()).also { p.comments += it }.let { commentDto(it, u.id) }
    }
    fun deleteComment(u: StubUser, id: String) = tx {
        val p = posts.values.find { p -> p.comments.any { it.id == id } } ?: stubFail(404, "Комментарий не найден")
        val c = p.comments.first { it.id == id }
        if (c.userId != u.id && u.role != "admin") stubFail(403, "Можно удалить только свой комментарий")
        p.comments.remove(c)
    }

    // ---- chat (callers have checked that the user is verified)
    fun channelsFor(u: StubUser) = tx { channels.values.map { channelDto(it, u.id) } }
    fun channelFor(u: StubUser, id: String) = tx { channelDto(channel(id), u.id) }
    /** The newest [limit] messages before [cursor] (a message id), oldest first; nextCursor leads to older ones. */
    fun messages(u: StubUser, channelId: String, cursor: String?, limit: Int) = tx {
        val all = channel(channelId).messages
        val end = cursor?.let { c -> all.indexOfFirst { it.id == c }.takeIf { it >= 0 } ?: stubFail(400, "Некорректный курсор") } ?: all.size
        val start = maxOf(0, end - limit)
        WirePage(all.subList(start, end).map { messageDto(it, u.id) }, if (start > 0) all[start].id else null, start > 0)
    }
    fun join(u: StubUser, channelId: String) = tx { channel(channelId).left.remove(u.id) }
    fun leave(u: StubUser, channelId: String) = tx { channel(channelId).left.add(u.id) }
    fun markRead(u: StubUser, channelId: String, messageId: String) = tx {
        val ch = channel(channelId)
        if (ch.messages.none { it.id == messageId }) stubFail(404, "Сообщение не найдено")
        ch.readUpTo[u.id] = messageId
    }

    fun send(
        u: StubUser, channelId: String, content: String?, type: String, mediaUrl: String?, replyToId: String?, mediaMetadata: JsonElement? = null,
    ): WireMessage = tx {
        val ch = channel(channelId)
        if (!isMember(ch, u)) stubFail(403, "Вы не участник этого канала")
        val allowed = when (type) {
            "text" -> ch.allowText; "voice" -> ch.allowVoice; "video" -> ch.allowVideo
            else -> stubFail(400, "Неизвестный тип сообщения: $type")
        }
        if (!allowed) stubFail(403, "В этом канале такие сообщения запрещены")
        if (type == "text" && content.isNullOrBlank()) stubFail(400, "Пустое сообщение")
        if (type != "text" && mediaUrl.isNullOrBlank()) stubFail(400, "Не указан файл")
        if (replyToId != null && ch.messages.none { it.id == replyToId }) stubFail(404, "Сообщение для ответа не найдено")
        val m = StubMessage(newId(), ch.id, u.id, content?.ifBlank { null }, type, mediaUrl, replyToId, now(), mediaMetadata = mediaMetadata)
        ch.messages += m
        if (typing[ch.id]?.remove(u.id) == true) typingChanged(ch, u.id)
        toMembers(ch) { frame("message.new", StubJson.encodeToJsonElement(messageDto(m, it))) }
        messageDto(m, u.id)
    }
    fun edit(u: StubUser, messageId: String, content: String) = tx {
        val m = message(messageId)
        if (m.senderId != u.id) stubFail(403, "Можно изменить только своё сообщение")
        if (m.deletedAt != null) stubFail(400, "Сообщение удалено")
        if (content.isBlank()) stubFail(400, "Пустое сообщение")
        m.content = content; m.editedAt = now()
        toMembers(channel(m.channelId)) { frame("message.updated", StubJson.encodeToJsonElement(messageDto(m, it))) }
    }
    fun delete(u: StubUser, messageId: String) = tx {
        val m = message(messageId)
        if (m.senderId != u.id && u.role != "admin") stubFail(403, "Можно удалить только своё сообщение")
        if (m.deletedAt == null) {
            m.deletedAt = now(); m.content = null; m.mediaUrl = null; m.reactions.clear()
            toMembers(channel(m.channelId)) {
                frame("message.deleted", buildJsonObject { put("message_id", m.id); put("channel_id", m.channelId) })
            }
        }
    }
    /** Adds or removes the user's [emoji] on a message ([channelId] null: any channel). */
    fun react(u: StubUser, channelId: String?, messageId: String, emoji: String, add: Boolean) = tx {
        val m = message(messageId)
        if (channelId != null && m.channelId != channelId) stubFail(404, "Сообщение не найдено")
        val ch = channel(m.channelId)
        if (!ch.allowReactions) stubFail(403, "Реакции в этом канале отключены")
        if (emoji.isBlank()) stubFail(400, "Не указана реакция")
        if (m.deletedAt != null) stubFail(400, "Сообщение удалено")
        val changed = if (add) m.reactions.getOrPut(emoji) { linkedSetOf() }.add(u.id)
        else (m.reactions[emoji]?.remove(u.id) == true).also { if (m.reactions[emoji]?.isEmpty() == true) m.reactions.remove(emoji) }
        if (changed) toMembers(ch) {
            frame(if (add) "message.reaction_added" else "message.reaction_removed",
                buildJsonObject { put("message_id", m.id); put("emoji", emoji); put("user_id", u.id) })
        }
    }
    fun setTyping(u: StubUser, channelId: String, on: Boolean) = tx {
        val ch = channel(channelId)
        val set = typing.getOrPut(ch.id) { linkedSetOf() }
        if (if (on) isMember(ch, u) && set.add(u.id) else set.remove(u.id)) typingChanged(ch, u.id)
    }

    // ---- web socket plumbing
    fun connect(userId: String, sessionId: String) = tx { StubSocket(userId, sessionId).also { sockets += it } }
    fun disconnect(conn: StubSocket) = tx {
        sockets.remove(conn)
        conn.out.close()
        if (sockets.none { it.userId == conn.userId }) {
            typing.forEach { (chId, set) -> if (set.remove(conn.userId)) channels[chId]?.let { typingChanged(it, conn.userId) } }
        }
    }
    /** Handles one client frame; problems are answered with an "error" frame on that socket only. */
    fun onFrame(conn: StubSocket, text: String) = tx {
        try {
            val o = StubJson.parseToJsonElement(text).jsonObject
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun req(k: String) = s(k) ?: stubFail(400, "Нет поля $k")
            val u = users[conn.userId] ?: stubFail(401, "Unauthorized")
            requireVerified(u)
            when (val type = s("type")) {
                "message.send" -> send(u, req("channel_id"), s("content"), s("msg_type") ?: "text", s("media_url"), s("reply_to_id"))
                "message.edit" -> edit(u, req("message_id"), req("content"))
                "message.delete" -> delete(u, req("message_id"))
                "message.react", "message.unreact" -> react(u, null, req("message_id"), req("emoji"), type == "message.react")
                "typing.start", "typing.stop" -> setTyping(u, req("channel_id"), type == "typing.start")
                "messages.sync" -> sync(conn, req("channel_id"), req("last_message_id"))
                else -> stubFail(400, "Неизвестный тип кадра: $type")
            }
        } catch (e: StubError) {
            val code = mapOf(400 to "BAD_REQUEST", 401 to "UNAUTHORIZED", 403 to "FORBIDDEN", 404 to "NOT_FOUND")[e.status] ?: "ERROR"
            conn.out.trySend(errorFrame(code, e.message))
        } catch (e: IllegalArgumentException) { // malformed JSON
            conn.out.trySend(errorFrame("BAD_FRAME", "Некорректный кадр"))
        }
        Unit
    }
    private fun sync(conn: StubSocket, channelId: String, lastId: String) {
        val ch = channel(channelId)
        val i = ch.messages.indexOfFirst { it.id == lastId }.takeIf { it >= 0 } ?: stubFail(404, "Сообщение не найдено")
        val list = ch.messages.drop(i + 1)
        conn.out.trySend(frame("messages.batch", buildJsonObject {
            put("channel_id", ch.id); put("messages", StubJson.encodeToJsonElement(list.map { messageDto(it, conn.userId) }))
        }))
    }
    private fun typingChanged(ch: StubChannel, actor: String) {
        val ids = typing[ch.id].orEmpty()
        toMembers(ch, except = actor) { viewer ->
            frame("typing.update", buildJsonObject {
                put("channel_id", ch.id)
                putJsonArray("users") {
                    ids.filter { it != viewer }.forEach { id -> addJsonObject { put("user_id", id); put("display_name", users[id]?.name ?: "") } }
                }
            })
        }
    }
    /** Queues a frame, built per receiving user, on every socket of the channel's members. */
    private fun toMembers(ch: StubChannel, except: String? = null, build: (viewer: String) -> String) {
        val cache = HashMap<String, String>()
        for (c in sockets) {
            val u = users[c.userId] ?: continue
            if (c.userId != except && isMember(ch, u)) c.out.trySend(cache.getOrPut(c.userId) { build(c.userId) })
        }
    }
    private fun frame(type: String, data: JsonElement) = buildJsonObject { put("type", type); put("data", data) }.toString()
    private fun errorFrame(code: String, message: String) = frame("error", buildJsonObject { put("code", code); put("message", message) })

    // ---- media
    fun addUpload(u: StubUser, avatar: Boolean, fileName: String, contentType: String, bytes: ByteArray, origin: String) = tx {
        val up = StubUpload(newId(), u.id, fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }, contentType, bytes)
        uploads[up.id] = up
        val url = "$origin/media/${up.id}/${up.fileName}"
        if (avatar) u.avatarUrl = url
        WireUpload(url, null)
    }
}
