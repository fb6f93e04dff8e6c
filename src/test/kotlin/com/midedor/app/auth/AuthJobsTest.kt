/*
 * Runs end-to-end sign-in scenarios against the stub server, driven through the UI with AppTest's
 * helpers. Each test checks the screen, the stub's state and the app's objects fetched from Koin.
 * The tests cover guest access, registration with server-side verification and an issued password,
 * login by phone, a wrong password and a pending account. They also cover token refresh, logout,
 * and restoring or rejecting a stored session. Each test begins on Welcome, and AppTest stops Koin
 * and brings the server back after every test.
 */
package com.midedor.app.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import com.midedor.app.AppTest
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.db.MidedorDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthJobsTest : AppTest() {

    @Test
    fun guestReadsTheFeedAndBackLeavesTheApp() {
        tap("Продолжить как гость")
        // The title of the stub's post p01 shows that the feed was loaded from the server.
        waitFor(stub.state.posts.getValue("p01").title!!)
        // Back on the guest feed finishes the activity instead of returning to Welcome.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }

    /**
     * Registers, waits while the account is under review, has the stub verify it, then signs in
     * with the password the stub issued.
     */
    @Test
    fun registerWaitVerifiedThenLogIn() {
        tap("Создать аккаунт")
        type("Имя", "Вера Тестова")
        type("E-mail или телефон", "vera@midedor.test")
        tap("Создать аккаунт")
        waitFor("Аккаунт на проверке")
        // single fails if registration created no user, or more than one, with that e-mail.
        val user = stub.state.users.values.single { it.email == "vera@midedor.test" }
        stub.state.verify(user.id)
        // Ten seconds of looper time let the verification poll run again and see the new status.
        advance(10_000)
        waitFor("Аккаунт подтверждён")
        tap("Закрыть")
        waitGone("Аккаунт подтверждён")
        // Closing the notice and advancing again lets the next step appear; its Done button leads
        // to the login screen.
        advance(10_000)
        tap("Готово")
        waitFor("Вход")
        // Waits until the stub's pendingPassword flag is cleared after Done, before using the
        // password.
        compose.waitUntil(5_000) { !stub.state.users.getValue(user.id).pendingPassword }
        type("E-mail или телефон", "vera@midedor.test")
        // The password is taken from the stub's record of what it issued.
        type("Пароль", stub.state.issuedPassword(user.id)!!)
        tap("Войти")
        waitFor("Профиль")
    }

    /**
     * Registration needs both fields, rejects an e-mail that already exists, and accepts a phone
     * number in its place.
     */
    @Test
    fun registerRefusesBlankAndDuplicateAndTakesAPhone() {
        tap("Создать аккаунт")
        type("Имя", "Марк")
        // With only a name filled in, the submit button stays disabled.
        compose.onNodeWithText("Создать аккаунт").assertIsNotEnabled()
        type("E-mail или телефон", "maria@midedor.test")
        tap("Создать аккаунт")
        waitFor("Этот e-mail уже зарегистрирован")
        // performTextReplacement swaps out the field's whole text, while type() would append to
        // the rejected e-mail.
        compose.onAllNodes(hasSetTextAction() and hasText("E-mail или телефон")).onFirst().performTextReplacement("+7 999 123-45-67")
        tap("Создать аккаунт")
        waitFor("Аккаунт на проверке")
        val user = stub.state.users.values.single { it.name == "Марк" }
        // A phone identifier is stored as the phone with no e-mail; both are compared as one pair.
        assertEquals("+7 999 123-45-67" to null, user.phone to user.email)
    }

    /**
     * A wrong password keeps the login screen with an error and the right one signs in. After
     * logout, an account still under review lands on the review screen and not on the tabs.
     */
    @Test
    fun loginByPhoneWrongPasswordAndPendingUser() {
        tap("Войти")
        type("E-mail или телефон", "+79990000003")
        type("Пароль", "wrong")
        tap("Войти")
        // has() matches by substring, so any error text containing that word passes.
        waitFor("Неверный")
        assertTrue(has("Вход"))
        // Back returns to Welcome, where signIn starts again with its own tap.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        signIn("+79990000003", "maria123")
        assertTrue(has("Чаты"))
        tap("Профиль")
        // The logout button lies below the visible part of the profile, so the list is scrolled
        // first.
        scrollTo("Выйти")
        tap("Выйти")
        signInExpectingWait()
    }

    /**
     * Signs in as the seeded pending account and expects the review screen, not the tab bar.
     */
    private fun signInExpectingWait() {
        tap("Войти")
        type("E-mail или телефон", "pending@midedor.test")
        type("Пароль", "pending1")
        tap("Войти")
        waitFor("Аккаунт на проверке")
    }

    /**
     * After the stub expires every access token, the next request must still succeed and the
     * stored token must change, which shows that a refresh took place.
     */
    @Test
    fun expiredAccessTokenIsRefreshed() {
        signIn("ivan@midedor.test", "ivan1234")
        val before = koin<TokenStorage>().getAccessToken()
        stub.state.expireAccessTokens()
        tap("Чаты")
        // The general channel's name appearing shows that the channel request went through after
        // the refresh.
        waitFor("ch-general".let { stub.state.channels.getValue(it).name })
        assertNotEquals(before, koin<TokenStorage>().getAccessToken())
    }

    @Test
    fun logoutClearsTokensAndSocket() {
        signIn("maria@midedor.test", "maria123")
        tap("Профиль")
        scrollTo("Выйти")
        tap("Выйти")
        waitFor("Продолжить как гость")
        // The tokens may be cleared after the screen changes, so this is polled.
        compose.waitUntil(5_000) { koin<TokenStorage>().getAccessToken() == null }
        assertEquals(ConnectionState.DISCONNECTED, koin<WebSocketManager>().connectionState.value)
        // The user's session is also gone on the server side.
        assertTrue(stub.state.sessions.values.none { it.userId == "u-maria" })
        // With no one signed in, back on Welcome closes the app.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }

    /**
     * The name is changed on the stub after sign-in, so the restored session must fetch the user
     * from the server and not only show the stored copy.
     */
    @Test
    fun storedSessionIsRestoredAtStart() {
        signIn("ivan@midedor.test", "ivan1234")
        stub.state.users.getValue("u-ivan").name = "Иван С."
        // restartApp keeps the tokens and the database on disk.
        restartApp()
        val auth = koin<AuthViewModel>()
        compose.waitUntil(10_000) { auth.uiState.user?.name == "Иван С." }
        assertTrue(auth.uiState.isLoggedIn)
        // The guest button disappears because the restored user goes straight past Welcome.
        waitGone("Продолжить как гость")
    }

    /** applyUserStatus: a stored rejected user is neither signed in nor pending. */
    @Test
    fun storedRejectedUserIsNotSignedIn() {
        // Seeds a stored session directly, without signing in, before AuthViewModel is fetched.
        koin<TokenStorage>().saveAccessToken("stale")
        // The sixth value is verification_status in its lowercase form, here rejected.
        koin<MidedorDatabase>().midedorDbQueries.saveAuthTokens("stale", "stale", "u-x", "Отклонённый", "user", "rejected", "2026-01-01T00:00:00Z")
        val auth = koin<AuthViewModel>()
        // Waits until the stored user is loaded, then checks that no state followed from it.
        compose.waitUntil(10_000) { auth.uiState.user != null }
        assertFalse(auth.uiState.isLoggedIn)
        assertFalse(auth.uiState.isPending)
        assertNull(auth.uiState.error)
    }
}
