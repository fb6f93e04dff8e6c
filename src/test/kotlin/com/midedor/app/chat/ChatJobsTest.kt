/*
 * Runs chat scenarios through the UI against the stub server. They cover the channel list and
 * refresh, history, sending, live messages and typing, replies, forwarding and reactions. They
 * also cover in-chat search with earlier pages, and offline sending with retry. Most checks read
 * both the screen and the stub's channel state, so a message must show on screen and also reach
 * the server. Activity from other members is injected by calling the stub's state directly.
 */
package com.midedor.app.chat

import com.midedor.app.AppTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatJobsTest : AppTest() {
    /**
     * A getter, so each read goes through the current stub, which startServerAgain replaces while
     * keeping the same state object.
     */
    private val general get() = stub.state.channels.getValue("ch-general")
    private fun user(id: String) = stub.state.users.getValue(id)

    /**
     * Waits only for the text on screen; callers check the stub separately for delivery.
     */
    private fun send(text: String) {
        type("Сообщение", text)
        tap("Отправить")
        waitFor(text)
    }

    /**
     * A channel renamed on the stub shows up only after the refresh button is tapped.
     */
    @Test
    fun chatListShowsChannelsAndRefreshes() {
        signIn("maria@midedor.test", "maria123")
        tap("Чаты")
        waitFor("Общий")
        // The list shows each channel's last message as sender and text.
        waitFor("Анна Админова: Запись на встречу открыта.")
        stub.state.channels.getValue("ch-news").name = "Важное"
        tap("Обновить")
        waitFor("Важное")
    }

    /**
     * For a guest the refresh ends in the moderation notice instead of a new list.
     */
    @Test
    fun refusedRefreshShowsTheModerationMessage() {
        tap("Продолжить как гость")
        tap("Чаты")
        tap("Обновить")
        waitFor("Ваш аккаунт на модерации")
    }

    @Test
    fun roomHistorySendLiveAndTyping() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        waitFor("Напоминаю о правилах канала.")
        send("Привет из теста")
        // Confirms the stub stored the message under the signed-in user, then that the sending
        // indicator has cleared.
        compose.waitUntil(5_000) { general.messages.any { it.content == "Привет из теста" && it.senderId == "u-maria" } }
        waitGone("Отправка…")

        // A message injected on the stub as another member must arrive live, and so must that
        // member's typing state.
        stub.state.send(user("u-ivan"), "ch-general", "Ответ Ивана", "text", null, null)
        waitFor("Ответ Ивана")
        stub.state.setTyping(user("u-ivan"), "ch-general", true)
        waitFor("Иван Смирнов печатает…")
    }

    @Test
    fun replyForwardAndReactions() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        // Tapping a message opens its actions; Reply shows a cancel control until the reply is
        // sent.
        tap("Напоминаю о правилах канала.")
        tap("Ответить")
        waitFor("Отменить ответ")
        send("Хорошо, учту")
        // The stored reply must point at m-g4.
        compose.waitUntil(5_000) { general.messages.any { it.content == "Хорошо, учту" && it.replyToId == "m-g4" } }
        waitGone("Отменить ответ")

        tap("Привет, Мария!")
        tap("Переслать")
        // Forwarding creates a second message with the same text in the same channel.
        compose.waitUntil(5_000) { general.messages.count { it.content == "Привет, Мария!" } == 2 }
        // last() relies on the forward being the newest message; its metadata names the original
        // sender and the original message id.
        val forwarded = general.messages.last().mediaMetadata!!.jsonObject
        assertEquals("Иван Смирнов", forwarded["forwardedFrom"]!!.jsonPrimitive.content)
        assertEquals("m-g3", forwarded["originalMessageId"]!!.jsonPrimitive.content)

        // The first messages are above the visible part of the list, so it scrolls up before one
        // is tapped.
        scrollTo("Добро пожаловать в общий канал!")
        tap("Всем привет!")
        tap("👍")
        waitFor("👍 1")
        compose.waitUntil(5_000) { general.messages.first { it.id == "m-g2" }.reactions["👍"] == setOf("u-maria") }
        // Tapping her own chip again removes the reaction, so both the count and the stored set
        // become empty.
        tap("👍 1")
        waitGone("👍 1")
        compose.waitUntil(5_000) { general.messages.first { it.id == "m-g2" }.reactions.isEmpty() }

        // Another member's reaction counts, but is not the user's own: her tap adds hers.
        stub.state.react(user("u-ivan"), null, "m-g2", "🙂", true)
        tap("🙂 1")
        waitFor("🙂 2")
        compose.waitUntil(5_000) { general.messages.first { it.id == "m-g2" }.reactions["🙂"] == setOf("u-ivan", "u-maria") }
    }

    @Test
    fun searchMovesBetweenMatchesAndEarlierMessagesLoad() {
        // The 55 extra messages push the older seeded ones out of the first load, so they need the
        // load-earlier button.
        repeat(55) { stub.state.send(user("u-ivan"), "ch-methods", "Упражнение ${it + 1}", "text", null, null) }
        signIn("maria@midedor.test", "maria123")
        openChannel("Методики")
        waitFor("Упражнение 55")
        scrollTo("Загрузить ранние сообщения")
        tap("Загрузить ранние сообщения")
        scrollTo("Новый блок по дыханию уже в ленте.")

        tap("Поиск в чате")
        type("Найти сообщение", "упражнение 5")
        // Search is debounced, and 600 ms of looper time lets it run.
        advance(600)
        // The case-insensitive query matches seven messages: number 5 and numbers 50 to 55.
        waitFor("1/7")
        tap("Следующее совпадение")
        waitFor("2/7")
        // Going back twice from 2/7 wraps past the first match to the last, giving 7/7.
        tap("Предыдущее совпадение")
        tap("Предыдущее совпадение")
        waitFor("7/7")
    }

    @Test
    fun offlineShowsCacheFailsThenRetriesAndFlushesTheQueue() {
        signIn("maria@midedor.test", "maria123")
        openChannel("Общий")
        waitFor("Напоминаю о правилах канала.")
        // Leaving and reopening the channel with the server down shows the history from the local
        // cache.
        tap("Назад")
        stopServer()
        tap("Общий")
        waitFor("Напоминаю о правилах канала.")
        type("Сообщение", "Пишу без сети")
        tap("Отправить")
        // The send fails and the message stays in the list, marked as not sent.
        waitFor("Не отправлено")
        type("Сообщение", "Ещё")
        // On reconnect, the queued typing frames go out, and what others wrote meanwhile comes with the sync.
        stub.state.send(user("u-ivan"), "ch-general", "Пока вас не было", "text", null, null)

        // Reconnecting can take a while, hence the 30-second wait.
        startServerAgain()
        waitFor("Пока вас не было", 30_000)
        // Back online, the stub must also have received her typing state.
        compose.waitUntil(5_000) { has("В сети") && stub.state.typing["ch-general"].orEmpty().contains("u-maria") }
        // Retry resends the failed message, and exactly one copy must reach the stub.
        tap("Повторить")
        waitGone("Не отправлено")
        compose.waitUntil(5_000) { general.messages.count { it.content == "Пишу без сети" } == 1 }
    }
}
