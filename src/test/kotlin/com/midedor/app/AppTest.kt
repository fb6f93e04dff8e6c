package com.midedor.app

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.midedor.stub.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the app as the host starts it (MidedorApp, then MainActivity), pointed by its settings at
 * the stand-in in stubs/, which each test class starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The activity that restartApp() started; it is closed after the test, as the host would. */
    private var restarted: ActivityScenario<MainActivity>? = null

    @After
    fun stopApp() {
        restarted?.close()
        stopKoin()
        if (!serverUp) startServerAgain()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun waitFor(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) { has(text) }

    fun waitGone(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) { !has(text) }

    /** A node shows the text, or is described by it (icon buttons). */
    fun has(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))
            .fetchSemanticsNodes().isNotEmpty()

    fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
    }

    /** Scrolls the screen's list until the text is composed. */
    fun scrollTo(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    fun type(label: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)

    /** Moves the main looper's clock on, for delays such as polling and debouncing. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Welcome → Войти → identifier and password → the tab bar of a signed-in user. */
    fun signIn(identifier: String, password: String) {
        tap("Войти")
        type("E-mail или телефон", identifier)
        type("Пароль", password)
        tap("Войти")
        waitFor("Профиль")
    }

    fun openChannel(name: String) {
        tap("Чаты")
        tap(name)
        waitFor("В сети")
    }

    /** A new start of the app: MidedorApp.onCreate and a new MainActivity; what is on disk stays. */
    fun restartApp() {
        compose.activity.finish()
        stopKoin()
        (RuntimeEnvironment.getApplication() as MidedorApp).onCreate()
        restarted = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** The stand-in goes down, then comes back on the same port with the same state. */
    fun stopServer() {
        stub.stop()
        serverUp = false
    }

    fun startServerAgain() {
        stub = StubServer(port = stub.port, state = stub.state).start()
        serverUp = true
    }

    companion object {
        lateinit var stub: StubServer
        private var serverUp = true

        @JvmStatic
        @BeforeClass
        fun startStub() {
            stub = StubServer().start()
            System.setProperty("midedor.baseUrl", stub.baseUrl)
            System.setProperty("midedor.wsUrl", stub.wsUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopStub() = stub.stop()
    }
}
