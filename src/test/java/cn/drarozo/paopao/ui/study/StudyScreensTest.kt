package cn.drarozo.paopao.ui.study

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The study tab as the app shows it: a subject picked in the guide, its figures and the check-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StudyScreensTest {
    private val app get() = TestBackend.app

    /** A fresh logged-in account with no subject chosen yet; returns its user id. */
    private fun freshUser(): String {
        TestBackend.loggedInUser()
        return runBlocking {
            app.sessionStore.setExamId(null)
            app.sessionStore.user()!!.id
        }
    }

    private fun answer(qid: String, correct: Boolean) = runBlocking {
        app.practice.recordChapter("101", qid, correct, "A", 5)
    }

    // Effects run on the test thread (the main looper here): with the default unconfined dispatcher a
    // coroutine would go on after a network call on the IO thread, off the main thread.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun openStudyOnSubject1() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("选择科目"))
        compose.onNodeWithText("选择科目").performClick()
        waitFor(hasTestTag(TestTags.subjectGuideRow("1")))
        compose.onNodeWithTag(TestTags.subjectGuideRow("1")).performClick()
        // The dashboard of the picked bank.
        waitFor(hasText("切换题库"))
        compose.onNodeWithText("会计基础题库").assertExists()
    }

    @Test
    fun aSubjectPickedInTheGuideShowsItsFiguresFromRecordedAnswers() {
        val userId = freshUser()
        answer("10001", true)
        answer("10004", true)
        answer("10003", false)

        openStudyOnSubject1()

        // 3 of the bank's 8 questions done today, 2 of them right.
        waitFor(hasText("3/8"))
        compose.onNodeWithText("67%").assertExists()
        // Picking a subject the user did not hold yet started its trial on the server.
        assertTrue(TestBackend.backend.withState { it.trials[userId]?.contains("1") == true })
        assertEquals("101", runBlocking { app.sessionStore.examId() })
    }

    @Test
    fun checkInShowsTheServersMessageUntilTheDaysGoalIsReached() {
        freshUser()
        openStudyOnSubject1()

        compose.onNodeWithText("打卡").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("今日已做 0 题，还差 20 题达到每日目标", ShadowToast.getTextOfLatestToast())

        repeat(20) { i -> answer("1000${i % 8 + 1}", i % 2 == 0) }
        compose.onNodeWithText("打卡").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("打卡成功") == true }
        assertEquals("打卡成功，已连续 1 天", ShadowToast.getTextOfLatestToast())
        waitFor(hasText("已连续打卡 1 天", substring = true))
    }
}
