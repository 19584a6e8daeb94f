package cn.drarozo.paopao.ui.study

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.screenTexts
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.testing.waitIdleUntil
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.PaopaoRoot
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.Subject

/** The study tab: a subject picked in the guide, its figures and the check-in, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StudyScreensTest {
    /**
     * A getter, so each use reads TestBackend.app at that moment rather than once when the test
     * class is built.
     */
    private val app get() = TestBackend.app

    /** A fresh logged-in account with no subject chosen yet; returns its user id. */
    private fun freshUser(): String {
        TestBackend.loggedInUser()
        return runBlocking {
            // With no exam id the study tab has no bank to show and falls back to its subject
            // prompt, which offers "选择科目".
            app.sessionStore.setExamId(null)
            app.sessionStore.user()!!.id
        }
    }

    /**
     * Every answer goes to bank "101", so the figures it changes are the ones shown once subject
     * "1" is picked.
     */
    private fun answer(qid: String, correct: Boolean) = runBlocking {
        app.practice.recordChapter("101", qid, correct, "A", 5)
    }

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The study tab joined to the subject guide as the app joins them (the guide is the route its
     * prompt opens; picking there sets the session's exam id and goes back), then subject 1 picked.
     */
    private fun openStudyOnSubject1() {
        compose.setContent {
            // One view model for both screens: setExamId called from the guide is what StudyScreen
            // then reads.
            val session: SessionViewModel = viewModel()
            // Stands in for the back stack, where true shows the guide and false shows the tab,
            // and it starts on the tab.
            var guide by remember { mutableStateOf(false) }
            if (guide) {
                SubjectGuideScreen(
                    onBack = { guide = false },
                    onPick = { id -> session.setExamId(id); guide = false },
                    onBanks = {}, onLogin = {}, onClear = { session.setExamId(null) },
                    model = session,
                )
            } else {
                // onFeature acts only on Routes.SubjectGuide and ignores every other route.
                StudyScreen(
                    onGoLogin = {}, onOpenBanks = {}, onOpenReport = {},
                    onFeature = { route -> if (route == Routes.SubjectGuide) guide = true },
                    onSubjectContextChange = {},
                    sessionVm = session,
                )
            }
        }
        // The prompt loads asynchronously, so the test waits for its button before clicking it.
        compose.waitFor(hasText("选择科目"))
        compose.onNodeWithText("选择科目").performClick()
        // The guide fetches its rows from the backend, so the row for subject "1" is awaited by
        // its test tag.
        compose.waitFor(hasTestTag(TestTags.subjectGuideRow("1")))
        compose.onNodeWithTag(TestTags.subjectGuideRow("1")).performClick()
        // The dashboard of the picked bank.
        compose.waitFor(hasText("切换题库"))
        // assertExists fails if no node or more than one node carries this text.
        compose.onNodeWithText("会计基础题库").assertExists()
    }

    @Test
    fun aSubjectPickedInTheGuideShowsItsFiguresFromRecordedAnswers() {
        val userId = freshUser()
        // The three answers give 3 questions done, with "10001" and "10004" right and "10003"
        // wrong.
        answer("10001", true)
        answer("10004", true)
        answer("10003", false)

        openStudyOnSubject1()

        // 3 of the bank's 8 questions done today, 2 of them right.
        compose.waitFor(hasText("3/8"))
        // 2 right out of 3 answered is 66.7%, shown as 67%.
        compose.onNodeWithText("67%").assertExists()
        // Picking a subject the user did not hold yet started its trial on the server.
        assertTrue(TestBackend.backend.withState { it.trials[userId]?.contains("1") == true })
        // Picking subject "1" stores its bank "101" as the session's exam id.
        assertEquals("101", runBlocking { app.sessionStore.examId() })
    }

    @Test
    fun checkInShowsTheServersMessageUntilTheDaysGoalIsReached() {
        freshUser()
        openStudyOnSubject1()

        // With nothing answered today the server refuses the check-in, and its message reports 0
        // done and 20 still missing.
        compose.onNodeWithText("打卡").performClick()
        // The reply arrives asynchronously, so the test waits until any toast exists before
        // reading it.
        compose.waitIdleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("今日已做 0 题，还差 20 题达到每日目标", ShadowToast.getTextOfLatestToast())

        // i % 8 + 1 cycles the ids "10001" to "10008", so i=0 gives "10001" right, i=7 gives
        // "10008" wrong and i=8 gives "10001" again. The test expects these 20 answers to reach
        // the goal even though only 8 distinct questions are involved.
        repeat(20) { i -> answer("1000${i % 8 + 1}", i % 2 == 0) }
        compose.onNodeWithText("打卡").performClick()
        // The latest toast is still the earlier refusal until the new reply arrives, so the wait
        // is for the success prefix.
        compose.waitIdleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("打卡成功") == true }
        assertEquals("打卡成功，已连续 1 天", ShadowToast.getTextOfLatestToast())
        // Besides the toast, the tab's own streak text must update to 1 day.
        compose.waitFor(hasText("已连续打卡 1 天", substring = true))
    }

    /** The app's root, as MainActivity shows it, on the subject prompt of a user with no bank chosen. */
    private fun openAppOnThePrompt() {
        // The root is composed directly in the ComponentActivity, without MainActivity.
        compose.setContent { PaopaoRoot() }
        compose.waitFor(hasText("科目库"))
    }

    @Test
    fun theLibraryFromThePromptListsLiveSubjectsHottestFirstAndItsDetailStartsATrial() {
        val userId = freshUser()
        // Served first and hottest, but with no questions yet; the live ones are served coolest first.
        val seeded = TestBackend.backend.withState { st -> LinkedHashMap(st.subjects) }
        TestBackend.backend.withState { st ->
            st.subjects.clear()
            // The subject is built from JSON with only an id, a name and a heat of 9999, so it has
            // no bank behind it.
            st.subjects["90"] = Subject(buildJsonObject { put("id", "90"); put("name", "筹备中的科目"); put("heat", 9999) })
            // Inserted in reverse order, so the expected list further down shows that the app
            // orders subjects by heat (1280, 860, 430), not by the order the server returns them.
            seeded.values.reversed().forEach { st.subjects[it.id] = it }
        }
        try {
            openAppOnThePrompt()
            compose.onNodeWithText("科目库").performClick()
            compose.waitFor(hasText("即将上线"))
            // Even with the highest heat, the subject with no questions is listed last and
            // labelled "即将上线".
            assertEquals(
                listOf(
                    "会计基础", "1280 热度 · 8 题 · 4 卷", "计算机二级 Python", "860 热度 · 5 题 · 3 卷",
                    "普通话水平测试", "430 热度 · 4 题 · 2 卷", "筹备中的科目", "即将上线",
                ),
                compose.screenTexts().dropWhile { it != "会计基础" }.take(8),
            )
        } finally {
            // The subjects are restored even when the assertion fails, and the rest of this test
            // then runs against the restored subjects.
            TestBackend.backend.withState { st -> st.subjects.clear(); st.subjects.putAll(seeded) }
        }

        compose.onNodeWithText("会计基础").performClick()
        compose.waitFor(hasText("进入体验"))
        // "进入体验" on the detail screen starts the trial that the final assertion checks on the
        // server.
        compose.onNodeWithText("进入体验").performClick()
        compose.waitFor(hasText("切换题库"))
        compose.onNodeWithText("会计基础题库").assertExists()
        assertTrue(TestBackend.backend.withState { it.trials[userId]?.contains("1") == true })
    }

    @Test
    fun theExamPickerFromThePromptSetsTheBankAndReturnsToTheStudyTab() {
        val userId = freshUser()
        // The user already holds a trial of subject "1", so the exam picker has its bank to offer.
        TestBackend.backend.withState { st -> st.trials.getOrPut(userId) { linkedSetOf() } += "1" }
        openAppOnThePrompt()
        compose.onNodeWithText("选择考试").performClick()
        compose.waitFor(hasText("会计基础考试"))
        // The test waits until exactly one node reads "会计基础题库", because onNodeWithText throws when
        // several nodes match.
        compose.waitIdleUntil { compose.onAllNodes(hasText("会计基础题库")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("会计基础题库").performClick()
        compose.waitFor(hasText("切换题库"))
        compose.onNodeWithText("会计基础题库").assertExists()
        // Choosing the bank in the picker stores "101" as the exam id and returns to the study
        // tab, which now shows "切换题库".
        assertEquals("101", runBlocking { app.sessionStore.examId() })
    }
}
