/*
 * Drives the feed through the Compose UI and checks the results against the server state held in
 * stub.state: paging, liking, refresh, search, the post detail with comments, and a guest's like.
 * Posts are found by the titles read from stub.state, so the checks follow whatever posts the
 * state holds. heart() narrows the like toggle to the card that shows a given title and waits for
 * it. Its liked flag picks which content description to expect, so asking for the opposite state
 * also waits for the toggle to flip. One test calls FeedViewModel from Koin directly instead of
 * going through the UI.
 */
package com.midedor.app.feed

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasSetTextAction
import com.midedor.app.AppTest
import com.midedor.app.viewmodel.FeedViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedJobsTest : AppTest() {

    /**
     * Throws if the id is not in stub.state or the post has no title; every matcher in these tests
     * is built from such titles.
     */
    private fun title(id: String) = stub.state.posts.getValue(id).title!!

    /** The like toggle inside the feed card that shows the post's title (null: the only one). */
    private fun heart(postId: String?, liked: Boolean): SemanticsNodeInteraction {
        // The toggle's content description changes with its state, so a matcher for "Убрать лайк"
        // finds a node only once the like has landed in the UI.
        val description = hasContentDescription(if (liked) "Убрать лайк" else "Нравится")
        val matcher = if (postId == null) description else description and hasAnyAncestor(hasText(title(postId)))
        // Waits up to 10 s for at least one match, because onNode fails at once when nothing
        // matches; onNode still fails if more than one node matches.
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }

    @Test
    fun feedPagesLikeRefreshAndSearch() {
        signIn("ivan@midedor.test", "ivan1234")
        waitFor(title("p01"))
        // The first page holds 20 posts, so p21 can only appear after a further page has been
        // loaded; index 23 then reaches p24.
        compose.onNode(hasScrollAction()).performScrollToIndex(20)
        waitFor(title("p21"))
        compose.onNode(hasScrollAction()).performScrollToIndex(23)
        waitFor(title("p24"))

        // Scrolls back so that p04's card is composed before heart() searches for it.
        compose.onNode(hasScrollAction()).performScrollToIndex(3)
        heart("p04", liked = false).performClick()
        // Waiting for the liked toggle means the click has taken effect before the server state is
        // checked.
        heart("p04", liked = true)
        assertTrue("u-ivan" in stub.state.posts.getValue("p04").likes)
        heart("p04", liked = true).performClick()
        heart("p04", liked = false)
        assertFalse("u-ivan" in stub.state.posts.getValue("p04").likes)

        // The title is changed only in the server state, so the new text can show only after the
        // refresh that follows.
        stub.state.posts.getValue("p02").title = "Обновлённый заголовок"
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        tap("Обновить")
        waitFor("Обновлённый заголовок")

        type("Поиск по ленте", title("p07"))
        advance(600)
        // The search keeps only matching posts: p01 disappears while p07 stays.
        waitGone(title("p01"))
        assertTrue(has(title("p07")))
        // Clearing the query brings back the unfiltered list, which p08 shows.
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitFor(title("p08"))
    }

    @Test
    fun aPageAskedForTwiceIsAddedOnce() {
        val feed = koin<FeedViewModel>()
        // A non-null nextCursor means the first page is in and there is more to load; waitForIdle
        // inside the condition lets the UI settle between checks.
        compose.waitUntil(10_000) { compose.waitForIdle(); feed.uiState.nextCursor != null }
        // Two back-to-back requests for the same page; the count below only matches if the second
        // adds no duplicates.
        feed.loadMore()
        feed.loadMore()
        compose.waitUntil(10_000) { compose.waitForIdle(); feed.uiState.posts.size > 20 }
        // The pause followed by waitForIdle gives a late second response time to land before posts
        // are counted.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(stub.state.posts.size, feed.uiState.posts.size)
    }

    @Test
    fun postDetailCommentsAndLike() {
        signIn("ivan@midedor.test", "ivan1234")
        tap(title("p03"))
        waitFor(stub.state.posts.getValue("p03").comments.first().text)
        // The send button is disabled while the comment field is empty.
        compose.onNodeWithContentDescription("Отправить комментарий").assertIsNotEnabled()
        type("Ваш комментарий", "Спасибо, попробую")
        compose.onNodeWithContentDescription("Отправить комментарий").performClick()
        waitFor("Спасибо, попробую")
        assertEquals("Спасибо, попробую", stub.state.posts.getValue("p03").comments.last().text)

        // Null matches the single toggle on the detail screen; heart() fails if several are
        // present.
        heart(null, liked = false).performClick()
        heart(null, liked = true)
        compose.onNodeWithContentDescription("Назад").performClick()
        // The like made on the detail screen must also show on p03's card in the feed.
        heart("p03", liked = true)
    }

    @Test
    fun guestLikeChangesNothing() {
        tap("Продолжить как гость")
        waitFor(title("p01"))
        // The like count is recorded before the guest's click, so the check below shows that the
        // click changed nothing on the server.
        val likes = stub.state.posts.getValue("p01").likes.size
        heart("p01", liked = false).performClick()
        compose.waitForIdle()
        // The pause lets any request from the click finish before the toggle and the count are
        // checked.
        Thread.sleep(500)
        compose.waitForIdle()
        heart("p01", liked = false)
        assertTrue(has(title("p01")))
        assertEquals(likes, stub.state.posts.getValue("p01").likes.size)
    }
}
