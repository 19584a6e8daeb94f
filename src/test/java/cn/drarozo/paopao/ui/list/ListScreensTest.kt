/*
 * Composes single list screens of bank 101 into a bare ComponentActivity, with callbacks that
 * record what each tap opened, against the backend with a logged-in user set before every test.
 * Answers, wrong answers and favourites are created through the app's practice API before the
 * screen is composed, so the screen loads them from the server. After the UI acts, the same API is
 * queried to check the server's state. The news test switches between list and detail inside one
 * composition.
 */
package cn.drarozo.paopao.ui.list

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.testing.waitIdleUntil
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The list screens of a bank, each as its route shows it, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ListScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each use reads TestBackend.app at that moment.
     */
    private val app get() = TestBackend.app

    @Before
    fun freshUser() {
        // Runs before every test, before any answers are recorded.
        TestBackend.loggedInUser()
    }

    private fun waitGone(m: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    private fun answer(qid: String, correct: Boolean) = runBlocking {
        // Every answer goes to bank 101 with the same option and last argument; only the question
        // and its correctness vary.
        app.practice.recordChapter("101", qid, correct, "A", 5)
    }

    @Test
    fun chaptersShowDoneCountsFromRecordedAnswersAndOpenPractice() {
        answer("10001", true)
        answer("10002", false)
        val opened = CopyOnWriteArrayList<Pair<String, Boolean>>()
        compose.setContent { ChaptersScreen("101", onBackClick = {}, onPaperClick = { id, resume -> opened += id to resume }) }

        // Chapter one holds 10001-10003, chapter two 10004-10007.
        compose.waitFor(hasText("2/3"))
        // Chapter two has no recorded answers, so it shows none of its four questions done.
        compose.onNodeWithText("0/4").assertExists()

        // A chapter with progress asks first; 继续练习 resumes it.
        compose.onNodeWithText("第一章 会计概述", substring = true).performClick()
        compose.onNodeWithText("继续练习").performClick()
        // One without progress opens straight away.
        compose.onNodeWithText("第二章 会计要素与等式", substring = true).performClick()
        // The callbacks are waited on with the UI idle, since clicks may not have reached them
        // yet.
        compose.waitIdleUntil { opened.size == 2 }
        // Both chapters open with resume true: chapter one through 继续练习, chapter two directly.
        assertEquals(listOf("1001" to true, "1002" to true), opened)
    }

    @Test
    fun aPaperOpensInExamModeAndInPracticeMode() {
        val opened = CopyOnWriteArrayList<Pair<String, Boolean>>()
        compose.setContent {
            PapersScreen("101", "MOCK", onBackClick = {}, onPaperClick = { id, asExam -> opened += id to asExam }, onBankClick = {})
        }
        compose.waitFor(hasText("会计基础模拟卷（一）"))
        // The MOCK filter must leave out papers labelled 真题.
        compose.onNodeWithText("真题", substring = true).assertDoesNotExist()

        compose.onNodeWithTag(TestTags.paperCard("1003")).performClick()
        compose.onNodeWithText("考试模式").performClick()
        compose.onNodeWithTag(TestTags.paperCard("1003")).performClick()
        compose.onNodeWithText("练习模式").performClick()
        compose.waitIdleUntil { opened.size == 2 }
        // The same card is opened twice; 考试模式 gives true and 练习模式 gives false.
        assertEquals(listOf("1003" to true, "1003" to false), opened)
    }

    @Test
    fun aWrongAnswerIsInTheWrongBookAndRemovingItThereRemovesItOnTheServer() {
        answer("10001", false)
        val selected = CopyOnWriteArrayList<List<String>>()
        compose.setContent {
            WrongBookScreen("101", "", onBack = {}, onSelect = { bank, type, start, sort -> selected += listOf(bank, type, start, sort) })
        }
        val text = hasText("会计的基本职能是", substring = true)
        compose.waitFor(text)

        // Tapping it starts wrong-book practice from that question.
        compose.onNode(text).performClick()
        // A tap reports bank 101, an empty type, question 10001 as the start and an empty sort.
        assertEquals(listOf(listOf("101", "", "10001", "")), selected)

        compose.onNodeWithText("移出").performClick()
        // Removal asks for confirmation first, and the row goes away only after confirming.
        compose.onNodeWithTag(TestTags.DIALOG_CONFIRM).performClick()
        waitGone(text)
        // The row must be gone from the server too, not only from the screen.
        assertTrue(runBlocking { app.practice.wrongRows("101") }.isEmpty())
    }

    @Test
    fun aFavouriteAddedInPracticeIsListedAndCanBeRemoved() {
        // What the practice screen's star sends.
        runBlocking { app.practice.toggleFavorite("10004", true) }
        val practised = CopyOnWriteArrayList<List<String>>()
        compose.setContent { FavoritesScreen("101", onBack = {}, onPractice = { bank, type, start -> practised += listOf(bank, type, start) }) }
        val text = hasText("资产", substring = true)
        compose.waitFor(text)

        compose.onNode(text).performClick()
        // A tap starts practice in bank 101 with an empty type, at question 10004.
        assertEquals(listOf(listOf("101", "", "10004")), practised)

        compose.onNodeWithContentDescription("取消收藏").performClick()
        waitGone(text)
        // Unstarring in the list must clear the favourite on the server.
        assertTrue(runBlocking { app.practice.favoriteIds("101") }.isEmpty())
    }

    @Test
    fun aMessageOpensShowsAsReadAndUnsubscribingItsKindHidesThatKind() {
        compose.setContent {
            // The nullable id selects list or detail in one composition, and backing out of the
            // detail sets it to null again.
            var open by remember { mutableStateOf<String?>(null) }
            val id = open
            if (id == null) NewsScreen("", onBack = {}, onOpenDetail = { open = it })
            else NewsDetailScreen(id, onBack = { open = null })
        }
        val welcome = hasText("欢迎使用泡泡题库")
        compose.waitFor(welcome)
        val unread = hasContentDescription("未读")
        // Five unread markers at the start; after one message is opened and closed, one fewer must
        // remain.
        assertEquals(5, compose.onAllNodes(unread).fetchSemanticsNodes().size)

        compose.onNode(welcome).performClick()
        compose.waitFor(hasText("做错的题会自动进入错题本", substring = true))
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitFor(welcome)
        compose.waitUntil(10_000) { compose.onAllNodes(unread).fetchSemanticsNodes().size == 4 }

        // m1 and m4 are NOTICE messages: unsubscribing from m1 hides both.
        compose.onNode(welcome).performClick()
        compose.waitFor(hasText("退订此类消息"))
        compose.onNodeWithText("退订此类消息").performClick()
        // The first tap brings up a second node with the same text, and onLast taps the last match
        // in the tree to confirm.
        compose.onAllNodesWithText("退订此类消息").onLast().performClick()
        compose.waitFor(hasText("会计基础题库更新"))
        compose.onNode(welcome).assertDoesNotExist()
        compose.onNodeWithText("计算机二级报名提醒").assertDoesNotExist()
    }
}
