package cn.drarozo.paopao.ui.practice

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.testing.exists
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.testing.TestTags
import java.time.Duration
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.AnswerRecord

/** Practice as the app opens it (routes of the real NavHost) against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PracticeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val backend = TestBackend.start()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val password = "Passw0rd123"
    private lateinit var account: String
    private lateinit var userId: String

    @Before
    fun setUp() {
        runBlocking { TestBackend.app.auth.logout() }
        account = "p" + TestBackend.uniquePhone()
        userId = backend.withState { it.createUser(account, password).id }
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun waitForText(text: String) = compose.waitFor(hasText(text))

    /** Waits for the writes the app runs in its answer-write scope (answers, study time). */
    private fun joinAppWrites() = runBlocking { TestBackend.app.answerWriteScope.coroutineContext.job.children.toList().joinAll() }

    /** Starts the app, agrees, logs in and lets the app open [route] as its first page after login. */
    private fun openAfterLogin(route: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { ViewModelProvider(it)[SessionViewModel::class.java].setPendingAfterLogin(route) }
        compose.waitFor(hasTestTag(TestTags.PRIVACY_GATE))
        compose.onNodeWithTag(TestTags.PRIVACY_AGREE).performClick()
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        compose.onNodeWithTag(TestTags.LOGIN_CIRCLE_PASSWORD).performClick()
        compose.onNodeWithTag(TestTags.LOGIN_ACCOUNT).performTextInput(account)
        compose.onNodeWithTag(TestTags.LOGIN_PASSWORD).performTextInput(password)
        compose.onNodeWithTag(TestTags.LOGIN_AGREE).performClick()
        compose.onNodeWithTag(TestTags.LOGIN_SUBMIT).performClick()
    }

    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** A row of the chapter / paper list (its name is followed by the row's other texts). */
    private fun clickRow(name: String) {
        compose.waitFor(hasText(name, substring = true))
        compose.onNode(hasText(name, substring = true)).performClick()
    }

    @Test
    fun chapterAnswersAreRecordedOnTheServerAndPushedFromTheRoomOutbox() {
        openAfterLogin(Routes.chapters("101"))
        clickRow("第一章 会计概述")
        click("核算与监督")                        // 10001 SINGLE, answer A
        waitForText("回答正确")
        compose.onNodeWithTag(TestTags.PRACTICE_NEXT).performClick()
        click("会计主体")                          // 10002 MULTIPLE, answer ABCD
        click("提交答案")
        waitForText("回答错误")

        compose.waitUntil(20_000) { backend.withState { it.userAnswers(userId, "101").size } >= 2 }
        val records = backend.withState { st -> st.userAnswers(userId, "101").associate { it.questionId to it.correct } }
        assertEquals(mapOf("10001" to true, "10002" to false), records)

        // The same answers went through Room's outbox and the sync engine.
        compose.waitUntil(20_000) {
            backend.withState { st ->
                st.syncEvents.filter { it.userId == userId }
                    .mapNotNull { (it.envelope["payload"] as? JsonObject)?.get("questionUid")?.jsonPrimitive?.content }
                    .toSet()
            } == setOf("10001", "10002")
        }
        compose.waitUntil(20_000) { runBlocking { TestBackend.app.lfcsDb.outboxDao().take(Long.MAX_VALUE) }.isEmpty() }

        // The last one answered, back to the first through the answer sheet, then 完成: one record each.
        compose.onNodeWithTag(TestTags.PRACTICE_NEXT).performClick()
        click("错误")                              // 10003 JUDGE, answer 错误
        waitForText("正确答案：错误")
        compose.onNodeWithContentDescription("答题卡").performClick()
        click("1")
        compose.onNodeWithTag(TestTags.PRACTICE_END_ACTION).performClick()
        waitForText("得分")
        joinAppWrites()
        assertEquals(listOf("10001", "10002", "10003"), backend.withState { st -> st.userAnswers(userId, "101").map { it.questionId }.sorted() })
    }

    @Test
    fun timedMockExamIsSubmittedScoredAndLocked() {
        openAfterLogin(Routes.papers("101", "MOCK"))
        clickRow("会计基础模拟卷（一）")
        click("考试模式")
        click("核算与监督")                        // 1 of 5 right
        compose.onNodeWithText("交卷").assertExists()   // timed: the end action hands the paper in
        compose.onNodeWithTag(TestTags.PRACTICE_END_ACTION).performClick()
        waitForText("得分")
        compose.onNodeWithText("20").assertExists()
        val attempt = backend.withState { st -> st.attempts.single { it.userId == userId } }
        assertEquals("1003" to 20, attempt.paperId to attempt.score)
        assertEquals("MOCK", attempt.mode)

        // Reviewing: the unanswered second question shows its key and takes no answer any more.
        click("查看解析")
        compose.onNodeWithTag(TestTags.PRACTICE_NEXT).performClick()
        waitForText("正确答案：C")
        compose.onNodeWithText("应收账款").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("回答正确")).fetchSemanticsNodes().isEmpty())
        assertEquals(1, backend.withState { st -> st.attempts.count { it.userId == userId } })
    }

    @Test
    fun realExamHidesAnswersUntilHandedInAndShowsThemAfter() {
        backend.withState { st -> st.memberships.getOrPut(userId) { LinkedHashSet() }.add("1") }   // owns subject 1
        openAfterLogin(Routes.practice("paper", "101", paperId = "1004", asExam = true))
        click("会计主体")                          // 10002 MULTIPLE, answer ABCD
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("正确答案：", substring = true)).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasText("提交答案")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag(TestTags.PRACTICE_END_ACTION).performClick()
        click("查看解析")
        waitForText("回答错误")
        compose.onNode(hasText("正确答案：", substring = true)).assertExists()
    }

    @Test
    fun randomPracticeDrawsTheChosenTypesFromTheUndoneWrongAndDonePools() {
        // Earlier answers: 10001 right (done pool), 10004 wrong (wrong pool), 10003 wrong but of a type not chosen.
        backend.withState { st ->
            val now = System.currentTimeMillis()
            st.answers += AnswerRecord(st.newId(), userId, "101", "10003", "正确", false, "CHAPTER", 5, now, null)
            st.answers += AnswerRecord(st.newId(), userId, "101", "10001", "A", true, "CHAPTER", 5, now, null)
            st.answers += AnswerRecord(st.newId(), userId, "101", "10004", "A", false, "CHAPTER", 5, now, null)
        }
        openAfterLogin(Routes.randomSetup("101"))
        click("20 题")
        // Type pills in type order (single, multiple, ...); their labels are the hidden empty strings.
        val typePill = SemanticsMatcher("type pill") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("") &&
                n.config.contains(SemanticsActions.OnClick)
        }
        compose.waitFor(typePill)
        compose.onAllNodes(typePill)[0].performClick()
        compose.onAllNodes(typePill)[1].performClick()
        waitForText("将抽出 4 题（未做 2 · 错题 1 · 已做 1）")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("开始练习"))
        click("开始练习")

        waitForText("1/4")
        val stems = mapOf(
            "10001" to "会计的基本职能是（　）。",
            "10002" to "下列属于会计基本假设的有（　）。",
            "10004" to "下列各项中，属于资产要素的是（　）。",
            "10006" to "下列属于负债的有（　）。",
        )
        val seen = mutableSetOf<String>()
        for (page in 1..4) {
            waitForText("$page/4")
            seen += stems.filterValues { compose.exists(hasText(it)) }.keys
            if (page < 4) compose.onNodeWithTag(TestTags.PRACTICE_NEXT).performClick()
        }
        assertEquals(stems.keys, seen)
    }

    @Test
    fun ratioThumbsThatMeetAtZeroMoveApartAgain() {
        openAfterLogin(Routes.randomSetup("101"))
        waitForText("未做 70%")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("已做 0%"))
        // The bar lies between the split counts' row above it and the legend below it, as wide as that row.
        val done = compose.onNodeWithText("已做 0").fetchSemanticsNode().boundsInRoot
        val left = compose.onAllNodes(hasText("未做 ", substring = true)).fetchSemanticsNodes()
            .map { it.boundsInRoot }.first { it.top == done.top }.left
        val y = (done.bottom + compose.onNodeWithText("未做 70%").fetchSemanticsNode().boundsInRoot.top) / 2
        fun drag(from: Float, to: Float, expect: String) {
            compose.onRoot().performTouchInput {
                swipe(Offset(left + from * (done.right - left), y), Offset(left + to * (done.right - left), y), 400)
            }
            waitForText(expect)
        }
        drag(0.7f, 0.02f, "未做 0%")               // the left thumb to zero
        drag(0.98f, 0.02f, "已做 100%")            // the right thumb down onto it
        drag(0.05f, 0.5f, "错题 50%")              // and away again
    }

    @Test
    fun leavingMidPaperAndChoosingContinueResumesAtTheSameQuestion() {
        openAfterLogin(Routes.chapters("101"))
        clickRow("第二章 会计要素与等式")
        click("应收账款")                          // 10004, then on to the second question
        compose.onNodeWithTag(TestTags.PRACTICE_NEXT).performClick()
        waitForText("2/4")
        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        waitForText("0/3")                          // back on the chapter list

        clickRow("第二章 会计要素与等式")
        click("继续练习")
        waitForText("2/4")
        compose.onNodeWithTag(TestTags.PRACTICE_FILL_INPUT).assertExists()   // 10005 is the fill question

        // Study time under a 60 s batch goes out when the page's model is cleared (as Android does when
        // the page is left), after the page's own flush on leaving. The page measures wall-clock time,
        // which is not faked here: 2 s pass, then the main looper's clock runs its next tick.
        val studied = { backend.withState { st -> st.studySeconds.filterKeys { it.startsWith("$userId|") }.values.sum() } }
        joinAppWrites()
        val before = studied()
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scenario.onActivity { it.viewModelStore.clear() }
        joinAppWrites()
        assertTrue(studied() >= before + 2)
    }

    @Test
    fun shortAnswerOfANonVipAccountShowsTheServersVipMessage() {
        openAfterLogin(Routes.practice("paper", "101", paperId = "1003"))
        waitForText("会计基础模拟卷（一）")
        compose.onNodeWithContentDescription("答题卡").performClick()
        click("5")                                 // 10008 SHORT
        compose.waitFor(hasTestTag(TestTags.PRACTICE_SHORT_INPUT))
        compose.onNodeWithTag(TestTags.PRACTICE_SHORT_INPUT).performTextInput("两个账户登记")
        click("提交答案")
        waitForText("AI 评分为会员功能，开通 VIP 后可用")
    }
}
