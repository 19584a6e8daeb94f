/*
 * Checks the report tab of the running app, launched through MainActivity, against the TestBackend
 * state. The first test records two chapter answers through the app and inserts a third, older
 * answer straight into the backend state. It then checks the figures for the default range,
 * switches to "全部", checks the new figures and checks that the analytics event reached the server.
 * The second test opens a bank that has no answers, checks the empty state and checks that the
 * coach button shows the VIP notice. openReport needs a logged-in user first, and tearDown closes
 * whatever activity it launched.
 */
package cn.drarozo.paopao.ui.report

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.backend.AnswerRecord

/** The report tab of the main screen, against the stand-in's stats computed from recorded answers. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until openReport launches the activity; tearDown closes it so no activity outlives its
     * test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * Collects every node whose text equals the argument, so it does not fail when a short text
     * such as "2" appears on several nodes, unlike onNodeWithText, which throws on more than one
     * match.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The user gets a trial of the bank's subject: the study tab then shows the bank, and with it the main bar. */
    private fun openReport(bankId: String) {
        // The exam id is set before the user id is read, and the `!!` throws unless a user is
        // already signed in, so each test calls TestBackend.loggedInUser() first.
        val userId = runBlocking { TestBackend.app.sessionStore.setExamId(bankId); TestBackend.app.sessionStore.user()!!.id }
        // first throws when no subject has this bankId; the subject's id, not the bank id, goes
        // into the user's trial set.
        TestBackend.backend.withState { st ->
            st.trials.getOrPut(userId) { linkedSetOf() } += st.subjects.values.first { it.bankId == bankId }.id
        }
        // Launched only after the session and the backend state are set, so the first screen
        // already sees the trial.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The tab bar appears asynchronously after launch, so the click waits for the tab's tag.
        compose.waitFor(hasTestTag(TestTags.TAB_REPORT))
        compose.onNodeWithTag(TestTags.TAB_REPORT).performClick()
    }

    @Test
    fun reportShowsFiguresFromAnswersAndRangeSwitchChangesThemAndLogsTheEvent() {
        val username = TestBackend.loggedInUser()
        val practice = TestBackend.app.practice
        runBlocking {
            // Today's answers are one right and one wrong, which the week range shows as 2 done at
            // 50%.
            practice.recordChapter("101", "10001", true, "A", 5)
            practice.recordChapter("101", "10002", false, "B", 5)
        }
        // One more answer, ten days old: outside the week, inside "all".
        TestBackend.backend.withState { st ->
            val user = st.users.values.first { it.username == username }
            st.answers += AnswerRecord("old-$username", user.id, "101", "10003", "A", true, "CHAPTER", 5,
                System.currentTimeMillis() - 10 * 86_400_000L, null)
        }
        openReport("101")
        compose.waitFor(hasText("做题数"))
        // Only the two answers inside the week count here: 1 right of 2 gives 50%, and the
        // question count is 2.
        assertTrue(shown("50%") && shown("2"))

        compose.onNodeWithText("全部").performClick()
        // With the old answer included there are 3 answers with 2 right, and 2/3 rounds to 67%.
        compose.waitFor(hasText("67%"))
        assertTrue(shown("3"))
        // Both the event name and the range field must match, so an event for another range does
        // not pass.
        val logged = TestBackend.backend.withState { st ->
            st.analyticsEvents.any { it["event"]?.jsonPrimitive?.content == "report.range_switch" && it["range"]?.jsonPrimitive?.content == "all" }
        }
        assertTrue("the range switch event reaches the server", logged)
    }

    @Test
    fun subjectWithNoAnswersShowsEmptyStateAndCoachShowsVipNoticeForNonVip() {
        TestBackend.loggedInUser()
        openReport("102")
        compose.waitFor(hasText("暂无学习记录"))
        // performScrollTo brings the button into view first, because it may sit below the visible
        // area at the configured 411x891dp screen size.
        compose.onNodeWithText("生成点评").performScrollTo().performClick()
        // substring matching is used because the notice carries more text than this phrase.
        compose.waitFor(hasText("学习教练为科目会员权益", substring = true))
    }
}
