/*
 * Covers editing name and status on the profile screen, ending sessions, and the admin flow that
 * verifies and rejects users, checking each result both on screen and in the server state. field()
 * replaces the text of the first editable node whose text matches the label, so that label must
 * pick out the intended field. Extra sessions for other devices are created directly with
 * stub.state.login, and sessionsOf reads sessions inside stub.state.tx.
 */
package com.midedor.app.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import com.midedor.app.AppTest
import com.midedor.stub.LoginReq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileAdminJobsTest : AppTest() {
    private fun field(label: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(text)

    private fun sessionsOf(userId: String) = stub.state.tx { sessions.values.filter { it.userId == userId } }

    @Test
    fun profileShowsAndEditsNameAndStatus() {
        signIn("maria@midedor.test", "maria123")
        tap("Профиль")
        waitFor("Верифицирован")
        assertTrue(has("Мария Петрова") && has("User"))
        assertFalse(has("Администрирование"))
        field("Имя", "Мария П.")
        field("Статус", "Говорю медленно и спокойно")
        tap("Сохранить")
        waitFor("Изменения сохранены")
        val maria = stub.state.users.getValue("u-maria")
        // Both edited values must have reached the stored user.
        assertEquals("Мария П." to "Говорю медленно и спокойно", maria.name to maria.statusText)

        // A blank name is refused: the error is shown and the stored name keeps the value saved
        // above.
        field("Имя", " ")
        tap("Сохранить")
        waitFor("Name cannot be blank")
        assertEquals("Мария П.", maria.name)
    }

    @Test
    fun sessionsListEndOneAndAllOthers() {
        signIn("ivan@midedor.test", "ivan1234")
        // Adds a second session for ivan under another device name and address; ending it leaves
        // only the current session.
        stub.state.login(LoginReq("ivan@midedor.test", null, "ivan1234"), "Планшет", "10.0.0.2")
        tap("Профиль")
        scrollTo("Планшет")
        assertTrue(has("Текущий сеанс"))
        tap("Завершить сессию")
        waitGone("Планшет")
        assertEquals(1, sessionsOf("u-ivan").size)

        val ended = stub.state.login(LoginReq("ivan@midedor.test", null, "ivan1234"), "Телефон 1", null)
        stub.state.login(LoginReq("ivan@midedor.test", null, "ivan1234"), "Телефон 2", null)
        tap("Лента")
        tap("Профиль")
        scrollTo("Телефон 2")
        // One of the two new sessions is ended on the server after the list has been loaded, so
        // "end all other sessions" meets a session that is already gone. The expected result is
        // the partial-failure message, while "Телефон 2" is still removed, leaving one session.
        stub.state.endSession(sessionsOf("u-ivan").single { it.refreshToken == ended.tokens.refreshToken }.id)
        scrollTo("Завершить все другие сеансы")
        tap("Завершить все другие сеансы")
        waitFor("Не удалось завершить некоторые сессии")
        waitGone("Телефон 2")
        assertEquals(1, sessionsOf("u-ivan").size)
    }

    @Test
    fun adminVerifiesAndRejectsUsers() {
        signIn("admin@midedor.test", "admin123")
        tap("Профиль")
        scrollTo("Администрирование")
        tap("Администрирование")
        waitFor("Всего пользователей: ${stub.state.users.size}")
        // Seeded counts before any action: 2 users pending and 4 verified.
        assertTrue(has("Ожидают проверки: 2") && has("Подтверждены: 4"))
        tap("Пользователи")
        waitFor("Нина Новикова")
        assertTrue(has("Модератор") && has("Ожидает"))
        tap("Нина Новикова")
        tap("Подтвердить")
        waitFor("Пользователь подтверждён")
        assertEquals("verified", stub.state.users.getValue("u-new").verificationStatus)
        // Verifying the user also issues a password for them.
        assertNotNull(stub.state.issuedPassword("u-new"))

        tap("Назад")
        tap("Пётр Ждунов")
        tap("Отклонить")
        waitFor("Пользователь отклонён")
        assertEquals("rejected", stub.state.users.getValue("u-pending").verificationStatus)
        tap("Назад")
        tap("Назад")
        // After one user is verified and one rejected, pending falls from 2 to 0 and verified
        // rises from 4 to 5.
        waitFor("Ожидают проверки: 0")
        assertTrue(has("Подтверждены: 5"))
    }
}
