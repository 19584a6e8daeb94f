/*
 * Runs the DIY bank screens inside the real MainActivity for a logged-in user against StubBackend.
 * Each test seeds banks, papers and questions straight into the backend's state, drives the UI by
 * text, tags and content descriptions, and then reads the state back to check what the screens
 * sent. setUp replaces ArchTaskExecutor's delegate so that every thread counts as main, and
 * tearDown puts the default back. Waits go through a local waitUntil that applies snapshot writes
 * before each check and prints each window's semantics tree on a timeout.
 */
package cn.drarozo.paopao.ui.banks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.ui.testing.TestTags
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.AiTask
import stubs.backend.Bank
import stubs.backend.Paper
import stubs.backend.Question
import stubs.backend.StubBackend
import stubs.backend.StubState

/** The DIY bank screens through the running app (MainActivity, PaopaoApp) against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
// Height only: a width qualifier makes Robolectric loop on text fields in dialogs (robolectric#8460).
@Config(qualifiers = "h1400dp")
class BanksScreensTest {
    /**
     * The empty rule attaches to the activity that launch() starts, so no node can be found before
     * that call.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var backend: StubBackend
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Set in setUp from the user that loggedInUser returns; seeding and the server checks filter
     * banks and AI tasks by this id.
     */
    private lateinit var userId: String

    @Before
    fun setUp() {
        backend = TestBackend.start()
        val username = TestBackend.loggedInUser()
        // The non-null assertion fails setup if the backend has no user by that name.
        userId = backend.withState { it.userByName(username)!!.id }
        // Clears the current exam, so a test that does not seed opens the banks tab from the
        // no-exam state.
        runBlocking { TestBackend.app.sessionStore.setExamId(null) }
        // Compose's test recomposer runs the screens' coroutines on an unconfined dispatcher, so
        // after the app's withContext(IO) calls they go on on an IO thread (in the app they are
        // back on the main thread): let the navigation they then do pass the lifecycle's
        // main-thread check, and waitUntil applies their state writes.
        val default = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
            // Only the main-thread check is changed; disk IO and main posts pass through to a
            // default executor.
            override fun isMainThread() = true
        })
    }

    @After
    fun tearDown() {
        // scenario is lateinit and only launch() sets it, so a test that fails before launching
        // would otherwise throw here as well.
        if (::scenario.isInitialized) scenario.close()
        // A null delegate puts back ArchTaskExecutor's own default, so the always-main answer does
        // not reach later test classes.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    // ── seeding and navigation ──

    /** A DIY bank of the test user's with one paper per entry of [papers] (name -> question stems); it becomes the current exam. */
    private fun seedBank(vararg papers: Pair<String, List<String>>): Pair<String, List<String>> = backend.withState { st ->
        val bank = Bank(st.newId(), "我的自制题库").apply { ownerUserId = userId }
        // Each paper gets its index as sortOrder and 30 minutes, and each stem becomes a SINGLE
        // question with four options and answer A, appended in the order given; for example "卷" to
        // listOf("x", "y") gives one paper whose questionIds hold x's id, then y's id.
        st.banks[bank.id] = bank
        // mapIndexed keeps the papers in argument order, so the returned ids line up with the
        // vararg.
        val paperIds = papers.mapIndexed { i, (name, stems) ->
            val p = Paper(st.newId(), bank.id, name, "CUSTOM").apply { sortOrder = i; durationMinutes = 30 }
            stems.forEach { stem ->
                val q = Question(st.newId(), bank.id).apply { type = "SINGLE"; text = stem; options = listOf("甲", "乙", "丙", "丁"); answer = "A" }
                st.questions[q.id] = q
                p.questionIds += q.id
            }
            st.papers[p.id] = p
            p.id
        }
        // The also step that follows runs after withState returns and makes the new bank the
        // current exam.
        bank.id to paperIds
    }.also { (bankId, _) -> runBlocking { PaopaoApp.instance.sessionStore.setExamId(bankId) } }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * fetchSemanticsNodes asserts nothing, so this also serves to check that a node is absent
     * without throwing.
     */
    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [cond]; on a timeout prints what every window shows. */
    private fun waitUntil(ms: Long = 15_000, cond: () -> Boolean) = try {
        // Applying snapshot writes first lets cond see state that the screens wrote from IO
        // threads (see setUp).
        compose.waitUntil(ms) { Snapshot.sendApplyNotifications(); cond() }
    } catch (e: ComposeTimeoutException) {
        val roots = compose.onAllNodes(isRoot())
        // Every root is printed, so open dialogs and popups show up in the dump along with the
        // main window.
        repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
        throw e
    }

    private fun waitFor(m: SemanticsMatcher, ms: Long = 15_000) = waitUntil(ms) { exists(m) }

    private fun waitForText(text: String) = waitFor(hasText(text))

    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Unlike the login helper, the label must match exactly here.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Confirms the open dialog once its button takes clicks (an earlier save holds it until its snackbar ends). */
    private fun confirmDialog() {
        waitFor(hasTestTag(TestTags.DIALOG_CONFIRM) and isEnabled())
        compose.onNodeWithTag(TestTags.DIALOG_CONFIRM).performClick()
    }

    /** Confirms the open dialog and waits until the screen has closed it. */
    private fun confirmAndClose() {
        confirmDialog()
        // Waiting until no confirm button exists keeps the next dialog's wait from finding the one
        // that is still closing.
        waitUntil { !exists(hasTestTag(TestTags.DIALOG_CONFIRM)) }
    }

    private fun <T> server(block: (StubState) -> T): T = backend.withState(block)

    /**
     * Polls the backend's state through the same waitUntil, so snapshot writes are applied between
     * checks.
     */
    private fun waitServer(ms: Long = 15_000, cond: (StubState) -> Boolean) = waitUntil(ms) { server(cond) }

    /** Main tab "题库": from the bottom bar, or (no exam chosen yet) the study tab's "管理我的题库". */
    private fun openBanksTab() {
        launch()
        val tab = hasTestTag(TestTags.TAB_BANKS)
        // Whichever entry appears first ends the wait, and exists is then checked again to pick
        // which one to click.
        waitUntil(20_000) { exists(tab) || exists(hasText("管理我的题库")) }
        compose.onNode(if (exists(tab)) tab else hasText("管理我的题库")).performClick()
        waitForText("我的题库")
    }

    private fun openPaper(paperName: String) {
        openBanksTab()
        click("我的自制题库")
        click(paperName)
        waitForText("添加题目")
    }

    /**
     * The top edge in root coordinates, used to compare the order of rows on screen.
     */
    private fun yOf(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // ── jobs ──

    @Test
    fun createBankOpensItsWorkbenchAndASecondIsRefusedByTheQuota() {
        openBanksTab()
        click("新建题库")
        field("题库名称").performTextInput("安全员题库")
        confirmAndClose()
        waitForText("新建试卷")
        compose.onNodeWithText("安全员题库").assertExists()
        // Only this user's banks are counted, so banks created by other tests in the shared
        // backend don't count.
        assertEquals(listOf("安全员题库"), server { st -> st.banks.values.filter { it.ownerUserId == userId }.map { it.name } })

        compose.onNodeWithContentDescription("返回").performClick()
        click("新建题库")
        field("题库名称").performTextInput("第二个题库")
        // confirmDialog alone: the refusal shows as text, and the dialog is not waited on to
        // close.
        confirmDialog()
        waitForText("题库额度已满（普通 1 个 · VIP 3 个 · SVIP 10 个），开通会员可扩容")
        // The refused bank must never reach the server.
        assertEquals(1, server { st -> st.banks.values.count { it.ownerUserId == userId } })
    }

    @Test
    fun twoPapersAndThreeQuestionsOfDifferentTypes() {
        // No pairs gives a bank with no papers, so both papers here are made through the UI.
        val (bankId, _) = seedBank()
        openBanksTab()
        click("我的自制题库")
        click("新建试卷")
        field("试卷名称").performTextInput("第一卷")
        confirmAndClose()
        waitForText("添加题目")

        // A null kind keeps the dialog's default type, which the later check expects to be SINGLE.
        fun addQuestion(kind: String?, stem: String, vararg fields: Pair<String, String>) {
            click("添加题目")
            if (kind != null) click(kind)
            field("题干").performTextInput(stem)
            fields.forEach { (label, value) -> field(label).performTextInput(value) }
            confirmAndClose()
            waitForText(stem)
        }
        addQuestion(null, "哪一项是安全帽的作用", "选项 A" to "防护", "选项 B" to "装饰", "选项 C" to "照明", "选项 D" to "通讯")
        addQuestion("填空", "高处作业是指离地多少米以上", "参考答案（多空用；分隔）" to "2")
        addQuestion("判断", "进入工地必须佩戴安全帽")
        // single fails unless the bank holds one paper, which is only true before the second paper
        // is made.
        val first = server { st -> st.papers.values.single { it.bankId == bankId } }
        assertEquals(listOf("SINGLE", "FILL", "JUDGE"), server { st -> first.questionIds.map { st.questions[it]!!.type } })
        // The judge question, saved with no answer typed, must be stored as 正确; the single-choice
        // one must be stored as A.
        assertEquals(listOf("A", "2", "正确"), server { st -> first.questionIds.map { st.questions[it]!!.answer } })

        compose.onNodeWithContentDescription("返回").performClick()
        click("新建试卷")
        field("试卷名称").performTextInput("第二卷")
        click("模拟")
        confirmAndClose()
        waitForText("添加题目")
        assertEquals(
            listOf("第一卷" to "CUSTOM", "第二卷" to "MOCK"),
            server { st -> st.bankPapers(bankId).sortedBy { it.id.toLong() }.map { it.name to it.type } },
        )
    }

    @Test
    fun draggedQuestionOrderComesBackFromTheServer() {
        val (_, papers) = seedBank("顺序卷" to listOf("第一道题", "第二道题", "第三道题"))
        val paperId = papers.single()
        openPaper("顺序卷")
        waitForText("第三道题")
        val handles = compose.onAllNodesWithContentDescription("拖动排序")
        handles.assertCountEquals(3)
        // step is the gap between two rows; twelve moves of step × 1.1 / 12 add up to 1.1 steps,
        // for example 100 px gives twelve moves of about 9.17 px and 110 px in all, so the first
        // row passes only the second.
        val step = handles[1].fetchSemanticsNode().boundsInRoot.top - handles[0].fetchSemanticsNode().boundsInRoot.top
        handles[0].performTouchInput {
            down(center)
            repeat(12) { moveBy(Offset(0f, step * 1.1f / 12)) }
            up()
        }
        val stems = { st: StubState -> st.papers[paperId]!!.questionIds.map { st.questions[it]!!.text } }
        // The new order must reach the server, with the dragged question now second.
        waitServer { stems(it) == listOf("第二道题", "第一道题", "第三道题") }

        compose.onNodeWithContentDescription("返回").performClick()
        click("顺序卷")
        waitForText("第一道题")
        // Reopening the paper shows the order fetched back from the server, checked by position on
        // screen.
        assertTrue(yOf("第二道题") < yOf("第一道题") && yOf("第一道题") < yOf("第三道题"))
    }

    @Test
    fun editQuestionSavesAndAnEmptyStemIsRefused() {
        val (bankId, _) = seedBank("编辑卷" to listOf("旧的题干"))
        openPaper("编辑卷")
        click("编辑")
        field("题干").performTextClearance()
        // With the stem cleared, the confirm button must refuse clicks.
        compose.onNodeWithTag(TestTags.DIALOG_CONFIRM).assertIsNotEnabled()
        field("题干").performTextInput("新的题干")
        confirmAndClose()
        waitForText("新的题干")
        assertEquals(listOf("新的题干"), server { st -> st.bankQuestions(bankId).map { it.text } })
    }

    @Test
    fun deletePaperReturnsToTheWorkbenchWithoutIt() {
        val (bankId, _) = seedBank("要删的卷" to emptyList(), "留下的卷" to emptyList())
        openPaper("要删的卷")
        compose.onNodeWithContentDescription("更多").performClick()
        click("删除试卷")
        confirmAndClose()
        waitForText("留下的卷")
        // The workbench may still show the deleted paper briefly, so its absence is waited for.
        waitUntil { !exists(hasText("要删的卷")) }
        assertEquals(listOf("留下的卷"), server { st -> st.bankPapers(bankId).map { it.name } })
    }

    @Test
    fun quickPracticeOpensTheBanksPaperForPractice() {
        val (_, papers) = seedBank("练习卷" to listOf("练习用的题目"))
        openBanksTab()
        click("快速练习")
        // The card is found by the tag built from the seeded paper's id.
        waitFor(hasTestTag(TestTags.paperCard(papers.single())))
        compose.onNodeWithTag(TestTags.paperCard(papers.single())).performClick()
        click("练习模式")
        waitForText("练习用的题目")
    }

    @Test
    fun aiImportKeepsPollingATaskInProgressUntilItIsImported() {
        val (bankId, _) = seedBank("导入卷" to listOf("题目"))
        // The task is put into the backend's state before the dialog opens, so the first list
        // already shows it as in progress.
        val task = server { st -> AiTask(st.newId(), userId, bankId, "讲义.txt").also { st.aiTasks[it.id] = it } }
        openBanksTab()
        click("我的自制题库")
        compose.onNodeWithContentDescription("更多").performClick()
        click("导入试卷")
        waitForText("处理中…")
        // The poll's delay runs on the test's clock. The first poll brings back the same list; the
        // stand-in answers it well within a second.
        compose.mainClock.advanceTimeBy(5_000)
        Thread.sleep(1_000)
        // The backend's state changes between two polls; the next clock advance starts a poll that
        // sees IMPORTED with one paper.
        server { task.status = "IMPORTED"; task.paperCount = 1 }
        compose.mainClock.advanceTimeBy(5_000)
        waitForText("已入库 1 份试卷")
    }

    @Test
    fun aiImportAndAiOptimizeShowTheVipMessageToANonVipUser() {
        val (bankId, _) = seedBank("导入卷" to listOf("待优化的题目"))
        openBanksTab()
        click("我的自制题库")
        compose.onNodeWithContentDescription("更多").performClick()
        click("导入试卷")
        click("选择文件上传")
        val uri = Uri.parse("content://paopao.test/docs/questions.txt")
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("第一题\n第二题".toByteArray()))
            // nextStartedActivityForResult fails if nothing was started for result, so the upload
            // button must open a picker; the result hands back the uri whose stream was registered
            // above.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("AI 导入为会员功能，开通 VIP 后可用")
        // No AI task may be created for this user when the import is refused.
        assertEquals(0, server { st -> st.aiTasks.values.count { it.userId == userId } })

        compose.onNodeWithContentDescription("返回").performClick()
        click("导入卷")
        click("优化")
        waitForText("题目优化为会员功能（VIP 起）")
        // The refused optimization must leave the question text unchanged on the server.
        assertEquals(listOf("待优化的题目"), server { st -> st.bankQuestions(bankId).map { it.text } })
    }
}
