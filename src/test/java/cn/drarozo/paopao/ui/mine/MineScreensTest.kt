/*
 * Drives the mine tab of a launched MainActivity through Compose semantics and checks each action
 * against the test backend's state, which it reads through backend.withState. Before each test,
 * setUp creates a logged-in user with a known password. openMine then launches the activity once
 * and switches to the mine tab. Cells are opened by their test tag, and screens are left through
 * the activity's back dispatcher. Assertions combine on-screen text, server records (users,
 * orders, check-ins, feedback) and the app's own session and settings stores, and the main
 * looper's clock is advanced where the app debounces.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.center
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.testing.TestTags
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mine tab and the account screens it opens, in the running app against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MineScreensTest {
    /**
     * The empty rule launches nothing itself; it attaches to whatever ActivityScenario starts, so
     * openMine must run before any node lookup.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Assigned only in openMine, so tearDown checks isInitialized before closing it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The user is created with this password; the profile test types it as the current password
     * and checks it still verifies after the refused change.
     */
    private val password = "Passw0rd123"
    private lateinit var username: String
    /**
     * Getters rather than stored values, so each access reads TestBackend's current backend and
     * app.
     */
    private val backend get() = TestBackend.backend
    private val app get() = TestBackend.app

    @Before
    fun setUp() {
        // The returned username is what serverUser later looks up on the server.
        username = TestBackend.loggedInUser(password)
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun waitForText(text: String) = compose.waitFor(hasText(text))
    /**
     * Runs the block on the server's state through withState and returns its result.
     */
    private fun <T> server(block: (stubs.backend.StubState) -> T): T = backend.withState(block)
    /**
     * Looks the user up on every call, so it sees changes made after setUp; the !! fails the test
     * if no such user exists.
     */
    private fun serverUser() = server { it.userByName(username)!! }

    /** Starts the app (privacy agreed, logged in) and opens the mine tab. */
    private fun openMine() {
        // Launches at most once per test, so a second openMine reuses the running activity.
        if (!::scenario.isInitialized) scenario = ActivityScenario.launch(MainActivity::class.java)
        // Switches tabs through the SessionViewModel rather than by tapping the bottom bar.
        scenario.onActivity { ViewModelProvider(it)[SessionViewModel::class.java].requestMainTab("mine") }
        // The settings cell marks that the mine tab has rendered.
        compose.waitFor(hasTestTag(TestTags.mineCell("设置")))
    }

    private fun back() {
        // Going through the dispatcher lets Compose back handlers (sheets, nested screens) run;
        // waiting for idle lets the next lookup see the resulting screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun openCell(title: String) {
        // Scrolls the list until the cell is shown, then clicks it.
        compose.onNodeWithTag(TestTags.mineCell(title)).performScrollTo().performClick()
    }

    @Test
    fun mineTab_showsTheLoggedInUser_andLogsOut() {
        openMine()
        // The id comes from the app's session store, so the shown "ID：" text can be matched
        // exactly.
        val id = runBlocking { app.sessionStore.user()!!.id }
        waitForText("测试")
        compose.onNodeWithText("ID：$id").assertExists()

        compose.onNodeWithTag(TestTags.MINE_LOGOUT).performScrollTo().performClick()
        compose.onNodeWithTag(TestTags.DIALOG_CONFIRM).performClick()
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        // After the confirmed logout, the stored token must be gone as well as the screen having
        // changed.
        assertNull(runBlocking { app.sessionStore.token() })
    }

    @Test
    fun legalDocument_opensFromMine_andTheComplianceListLinksToItsDocuments() {
        openMine()
        openCell("用户协议")
        waitForText("泡泡题库用户协议")
        compose.onNodeWithText("一、协议的接受与变更").assertExists()

        back()
        // Waits for the mine list to come back before opening the next cell.
        compose.waitFor(hasTestTag(TestTags.mineCell("合规清单")))
        openCell("合规清单")
        waitForText("已收集个人信息清单")
        // Tapping the entry opens its document, whose first paragraph is checked next.
        compose.onNodeWithText("已收集个人信息清单").performClick()
        waitForText("以下为你使用泡泡题库时我们可能收集的个人信息种类。未列出的信息我们不会主动收集。")
    }

    @Test
    fun profile_bindsAPhoneWithAnSmsCode_andChangesThePassword_refusingATooShortOne() {
        openMine()
        openCell("编辑资料")
        waitForText("未绑定")

        // Binding a first phone on an account with a password also asks for that password.
        compose.onNodeWithText("手机号").performClick()
        waitForText("验证当前密码")
        // A fresh number keeps the SMS code lookup tied to this test.
        val phone = TestBackend.uniquePhone()
        compose.onNodeWithText("请输入当前密码").performTextInput(password)
        compose.onNodeWithText("请输入新手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        // Polls the backend for the code sent to this number, which is then typed as received.
        compose.waitUntil(10_000) { backend.lastSmsCode(phone) != null }
        compose.onNodeWithText("请输入验证码").performTextInput(backend.lastSmsCode(phone)!!)
        // The button stays disabled while the "sent" snackbar shows.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("确认绑定").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("确认绑定").performClick()
        // The profile shows the number masked, so the match uses maskPhone on the same number,
        // while the server must hold it in full.
        waitForText(maskPhone(phone))
        assertEquals(phone, serverUser().phone)

        compose.onNodeWithText("登录密码").performClick()
        waitForText("更新密码")
        // The new-password field is found by its full label, which states the 10-character,
        // letters-and-digits rule.
        val newLabel = "新密码（至少 10 位，须含字母和数字）"
        compose.onNodeWithText("当前密码").performTextInput(password)
        // "abc123" has 6 characters, under the minimum of 10, so the update is refused and the
        // server still accepts the old password.
        compose.onNodeWithText(newLabel).performTextInput("abc123")
        compose.onNodeWithText("再次输入新密码").performTextInput("abc123")
        compose.onNodeWithText("更新密码").performClick()
        waitForText("新密码至少 10 位")
        assertTrue(server { it.checkPassword(it.userByName(username)!!, password) })

        val newPassword = "NewPassw0rd99"
        // Both fields are cleared first because performTextInput appends to the text already
        // there.
        compose.onNodeWithText(newLabel).performTextClearance()
        compose.onNodeWithText(newLabel).performTextInput(newPassword)
        compose.onNodeWithText("再次输入新密码").performTextClearance()
        compose.onNodeWithText("再次输入新密码").performTextInput(newPassword)
        compose.onNodeWithText("更新密码").performClick()
        // Polls with a longer timeout until the server accepts the new password, after which the
        // screen returns to the profile.
        compose.waitUntil(20_000) { server { it.checkPassword(it.userByName(username)!!, newPassword) } }
        waitForText("编辑资料")
    }

    @Test
    fun settings_reachTheServerAfterTheDebounce_andComeBackAfterANewLogin() {
        openMine()
        openCell("设置")
        waitForText("自动下一题")
        // Switches the first toggleable node; the server check below expects autoNext true, and
        // fontSize "lg" from the "大" option.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("大").performClick()
        compose.waitForIdle()
        // Debounced: nothing is sent until 600 ms after the last change.
        assertNull(serverUser().settings["practice"])
        // Advances the main looper by 700 ms, past the 600 ms window, so the debounced write is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        compose.waitUntil(10_000) {
            val practice = serverUser().settings["practice"] as? JsonObject
            // Both values must arrive inside the same "practice" object.
            practice?.get("autoNext") == JsonPrimitive(true) && practice["fontSize"] == JsonPrimitive("lg")
        }

        // Logging out drops the local copy; the next login reads the server's.
        runBlocking { app.auth.logout() }
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        // Right after logout the local value is false again, so the true read below can only come
        // from the server.
        assertFalse(app.userSettings.settings.value.practice.autoNext)
        runBlocking {
            app.auth.passwordLogin(username, password)
            // Settings are loaded explicitly with the new token because this login goes through
            // the app's auth, not the UI.
            app.userSettings.load(app.sessionStore.token())
        }
        assertTrue(app.userSettings.settings.value.practice.autoNext)
    }

    @Test
    fun vipCentre_purchaseCreatesAnOrderThatStaysUnpaid_inTheListAndItsDetail() {
        openMine()
        openCell("会员中心")
        compose.waitFor(hasText("开通 SVIP", substring = true))
        // Combining the text with hasClickAction sends the tap to the button node.
        compose.onNode(hasText("开通 SVIP", substring = true) and hasClickAction()).performScrollTo().performClick()
        compose.waitFor(hasText("确认支付", substring = true))
        compose.onNode(hasText("确认支付", substring = true)).performClick()
        // WeChat is not installed here: the order exists and stays unpaid.
        compose.waitFor(hasText("无法调起微信", substring = true))
        // Filters all server orders down to this user's.
        val orders = server { st -> st.orders.values.filter { it.userId == serverUser().id } }
        // Exactly one order, still pending.
        assertEquals(listOf("PENDING"), orders.map { it.status })
        assertEquals("VIP_SVIP", orders[0].productType)

        back() // closes the sheet
        back() // leaves the VIP centre
        compose.waitFor(hasTestTag(TestTags.mineCell("我的订单")))
        openCell("我的订单")
        waitForText("待支付")
        compose.onNodeWithText(orders[0].planName).assertExists()
        // orderAmountText formats the order's cents the way the list shows them; tapping that text
        // opens the detail.
        compose.onNodeWithText(orderAmountText(orders[0].amountCents)).performClick()
        waitForText("订单详情")
        waitForText(orders[0].id)
        compose.onNodeWithText("待支付").assertExists()
        compose.onNodeWithText("继续支付").assertExists()
    }

    @Test
    fun checkinCalendar_savesAGoal_refusesAMakeupWithoutACard_andChecksInOnceTheGoalIsMet() {
        openMine()
        openCell("打卡日历")
        waitForText("今日打卡")

        // A new daily goal (the slider's lowest, 10) is saved on the server.
        compose.onNodeWithText("设置").performClick()
        // onNode needs exactly one node with range info, the slider; clicking its left edge sets
        // its lowest value.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performTouchInput { click(centerLeft) }
        compose.onNodeWithText("保存").performClick()
        // Waits on the server's stored goal, not just the screen.
        compose.waitUntil(10_000) { (serverUser().settings["dailyGoal"] as? JsonPrimitive)?.intOrNull == 10 }
        waitForText("0/10 题")

        // Goal not met: the button only says how many are missing.
        // (The hint under the progress bar says the same; the toast makes it two.)
        compose.onNodeWithText("今日打卡").performClick()
        // Both the hint and the toast must carry the message, so exactly two nodes match.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("还差 10 道题就可以打卡")).fetchSemanticsNodes().size == 2 }

        // No make-up card: tapping an eligible past day is refused with its message.
        val yesterday = LocalDate.now().minusDays(1)
        // When yesterday falls in the previous month, the calendar moves back first and forward
        // again after the check.
        if (yesterday.month != LocalDate.now().month) compose.onNodeWithContentDescriptionClick("上一月")
        // A day number alone may match other texts, so the node must also be clickable.
        compose.onNode(hasText(yesterday.dayOfMonth.toString()) and hasClickAction()).performClick()
        waitForText("补签卡不足")
        // The refused make-up leaves no check-in stored for this user.
        assertTrue(server { st -> st.checkins[serverUser().id].isNullOrEmpty() })
        if (yesterday.month != LocalDate.now().month) compose.onNodeWithContentDescriptionClick("下一月")

        // Ten answers today meet the goal; after a reload the check-in goes through.
        val questions = server { st -> st.bankQuestions("101").map { it.id } }
        // Cycles through the bank's questions when it has fewer than ten; with 4 questions the
        // indexes run 0,1,2,3,0,1,2,3,0,1.
        runBlocking { repeat(10) { app.practice.recordChapter("101", questions[it % questions.size], true, "A", 5) } }
        // Moving a month forward and back makes the screen reload and pick up the answers recorded
        // outside the UI.
        compose.onNodeWithContentDescriptionClick("下一月")
        compose.onNodeWithContentDescriptionClick("上一月")
        waitForText("今日目标已达成，可以打卡")
        compose.onNodeWithText("今日打卡").performClick()
        waitForText("✓ 今日已打卡")
        // Today's entry must be stored with type "DAILY".
        assertEquals("DAILY", server { st -> st.checkins[serverUser().id]?.get(LocalDate.now()) })
    }

    @Test
    fun feedback_sentFromTheApp_isStoredOnTheServer() {
        openMine()
        openCell("意见反馈")
        waitForText("提交反馈")
        compose.onNodeWithText("请描述你遇到的问题或建议").performTextInput("错题本加载很慢")
        compose.onNodeWithText("手机号 / 邮箱，便于我们联系你").performTextInput("a@b.example")
        compose.onNodeWithText("提交反馈").performClick()
        // Waits until a feedback record tied to this user's id appears.
        compose.waitUntil(10_000) { server { st -> st.feedback.isNotEmpty() && st.feedback.any { it["userId"] == JsonPrimitive(serverUser().id) } } }
        // Takes the last matching record, in case earlier ones exist.
        val stored = server { st -> st.feedback.last { it["userId"] == JsonPrimitive(serverUser().id) } }
        assertEquals(JsonPrimitive("错题本加载很慢"), stored["content"])
        assertEquals(JsonPrimitive("a@b.example"), stored["contact"])
        // After submitting, the app returns to the mine tab.
        compose.waitFor(hasTestTag(TestTags.mineCell("设置")))
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionClick(desc: String) {
        // The unmerged tree is searched so the icon's own node, which carries the content
        // description, is the one clicked.
        onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(desc)), useUnmergedTree = true)
            .performTouchInput { click(center) }
        waitForIdle()
    }

    @Test
    @Config(qualifiers = "h891dp") // a width qualifier makes Robolectric loop on text fields in dialogs (robolectric#8460)
    fun profile_changesTheName_andTheProfileAndMineHeaderShowIt() {
        openMine()
        openCell("编辑资料")
        waitForText("昵称")
        compose.onNodeWithText("昵称").performClick()
        waitForText("修改昵称")
        // The dialog's text field is found by its set-text action and cleared, since input is
        // appended.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("新昵称")
        compose.onNodeWithTag(TestTags.DIALOG_CONFIRM).performClick()
        // The server must hold the new name before the screens are checked.
        compose.waitUntil(10_000) { serverUser().realName == "新昵称" }
        waitForText("新昵称")
        back()
        compose.waitFor(hasTestTag(TestTags.mineCell("设置")))
        // After going back, the mine header shows the new name too.
        waitForText("新昵称")
    }
}
