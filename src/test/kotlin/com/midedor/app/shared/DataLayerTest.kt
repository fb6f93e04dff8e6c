package com.midedor.app.shared

import com.midedor.app.AppTest
import com.midedor.app.security.AppLockManager
import com.midedor.shared.data.storage.TokenStorageFactory
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared layer's rules through its own classes, as Koin joins them, against the stand-in. */
class DataLayerTest : AppTest() {

    @Test
    fun messageCacheRoundTripAndReactionRollback() = runBlocking {
        koin<LoginUseCase>()("maria@midedor.test", "maria123").getOrThrow()
        val chat = koin<ChatRepository>()
        val page = chat.getMessages("ch-general").getOrThrow().items
        assertEquals(page, chat.observeMessages("ch-general").first())
        assertTrue(page.first { it.id == "m-g2" }.isMine)
        assertEquals("m-g2", page.first { it.id == "m-g3" }.replyTo?.messageId)

        fun thumbs() = runBlocking { chat.observeMessages("ch-general").first() }.first { it.id == "m-g1" }.reactions.single()
        assertTrue(thumbs().isReacted && thumbs().count == 2)
        chat.reactToMessage("m-g1", "👍").getOrThrow()
        assertTrue(!thumbs().isReacted && thumbs().count == 1)
        assertEquals(setOf("u-ivan"), stub.state.channels.getValue("ch-general").messages[0].reactions["👍"])

        stopServer()
        assertTrue(chat.reactToMessage("m-g1", "👍").isFailure)
        assertTrue(!thumbs().isReacted && thumbs().count == 1)
    }

    @Test
    fun storedTokensAndPinSurviveANewInstance() {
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
