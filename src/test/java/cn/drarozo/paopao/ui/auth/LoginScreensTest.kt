/*
 * Drives the sign-in flow of the running app through Compose semantics against a StubBackend
 * started for each test. setUp logs out, records privacy consent and launches MainActivity, so
 * every test starts on the login screen. The helpers tap tagged nodes, find text fields by their
 * label, and read SMS codes from the backend's state instead of the UI. Each flow ends by waiting
 * for main, and some then check the user record the backend stored.
 */
package cn.drarozo.paopao.ui.auth

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.data.PrivacyConsent
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend

/** The sign-in screens as the app joins them (MainActivity, PaopaoApp) against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreensTest {
    /**
     * An empty rule hosts no content of its own; it finds nodes only in the activity that the
     * scenario launches in setUp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var backend: StubBackend
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * JUnit makes a new instance for each test method, so each test gets its own value from
     * uniquePhone.
     */
    private val phone = TestBackend.uniquePhone()

    @Before
    fun setUp() {
        backend = TestBackend.start()
        // Logout and consent both come before the launch, so the activity reads that state when it
        // starts.
        runBlocking { TestBackend.app.auth.logout() }
        PrivacyConsent.setAgreed(TestBackend.app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts here, and no test body runs until a node with the login tag is
        // composed.
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
    }

    @After
    fun tearDown() {
        scenario.close()
    }

    /**
     * Substring matching lets the label match a node whose text holds more than the label itself.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    private fun tag(t: String) = compose.onNodeWithTag(t)

    /** Main is shown: the study tab asks a new account to pick a subject. */
    private fun waitForMain() {
        compose.waitFor(hasText("选择你的学习科目"))
        // Checks that the login screen has left the tree, and is not just shown alongside main.
        tag(TestTags.LOGIN_SCREEN).assertDoesNotExist()
    }

    /** Taps [send], waits for the stand-in to hand out a code for [phone] and types it into [codeField]. */
    private fun sendAndTypeCode(send: () -> Unit, codeField: () -> Unit = {}, type: (String) -> Unit) {
        send()
        // The code is read from the backend's state with a 20 second limit, so the UI never has to
        // show it.
        compose.waitUntil(20_000) { backend.lastSmsCode(phone) != null }
        // codeField defaults to doing nothing; every call here passes send plus the trailing type
        // lambda, so this step does nothing in the calls shown.
        codeField()
        // The non-null assertion relies on the wait above having seen a code for this phone.
        type(backend.lastSmsCode(phone)!!)
    }

    private fun openMore(entryTag: String) {
        // Register, reset and QQ entries sit behind the more button, so the entry is waited for
        // before it is clicked.
        tag(TestTags.LOGIN_MORE).performClick()
        compose.waitFor(hasTestTag(entryTag))
        tag(entryTag).performClick()
    }

    private fun passwordLogin(account: String, password: String) {
        // Switches to password mode before filling the fields, and ticks the agreement just before
        // submit.
        tag(TestTags.LOGIN_CIRCLE_PASSWORD).performClick()
        tag(TestTags.LOGIN_ACCOUNT).performTextInput(account)
        tag(TestTags.LOGIN_PASSWORD).performTextInput(password)
        tag(TestTags.LOGIN_AGREE).performClick()
        tag(TestTags.LOGIN_SUBMIT).performClick()
    }

    /** Phone + SMS code in a form whose fields carry the labels 手机号 / 验证码. */
    private fun fillPhoneAndCode() {
        field("手机号").performTextInput(phone)
        // The trailing lambda binds to type, typing the code into the field labelled 验证码.
        sendAndTypeCode(send = { compose.onNodeWithText("获取验证码").performClick() }) { field("验证码").performTextInput(it) }
    }

    @Test
    fun registerWithPhoneAndCodeThenLogOutAndLogInWithThePassword() {
        openMore(TestTags.LOGIN_MORE_REGISTER)
        compose.waitFor(hasTestTag(TestTags.REGISTER_SUBMIT))
        fillPhoneAndCode()
        field("设置密码").performTextInput("Abc1234567")
        // onNode fails unless exactly one node is toggleable, so the register form must have a
        // single toggle, which is ticked here before submit.
        compose.onNode(isToggleable()).performClick()
        tag(TestTags.REGISTER_SUBMIT).performClick()
        waitForMain()
        // A phone registration must store that phone as the new user's username.
        assertEquals(phone, backend.withState { it.userByPhone(phone)?.username })

        // Logging out through the app's auth while the activity runs must bring the login screen
        // back on its own.
        runBlocking { TestBackend.app.auth.logout() }
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        passwordLogin(phone, "Abc1234567")
        waitForMain()
    }

    @Test
    fun logInWithAnSmsCode() {
        // The user is created straight in the backend's state under "s" plus the phone, but the
        // login uses the phone as the account.
        backend.withState { it.createUser("s$phone", "Abc1234567", phone = phone) }
        tag(TestTags.LOGIN_ACCOUNT).performTextInput(phone)
        sendAndTypeCode(send = { tag(TestTags.LOGIN_SEND_CODE).performClick() }) { tag(TestTags.LOGIN_CODE).performTextInput(it) }
        tag(TestTags.LOGIN_AGREE).performClick()
        tag(TestTags.LOGIN_SUBMIT).performClick()
        waitForMain()
    }

    @Test
    fun resetThePasswordThenLogInWithTheNewOne() {
        backend.withState { it.createUser("p$phone", "Old1234567", phone = phone) }
        openMore(TestTags.LOGIN_MORE_RESET)
        compose.waitFor(hasTestTag(TestTags.RESET_SUBMIT))
        fillPhoneAndCode()
        field("新密码").performTextInput("New1234567")
        tag(TestTags.RESET_SUBMIT).performClick()
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        // A successful reset returns to login with this toast; ShadowToast reads the latest toast
        // shown.
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast())

        passwordLogin(phone, "New1234567")
        waitForMain()
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndAnEmptyPhoneIsRefusedBeforeSending() {
        backend.withState { it.createUser("w$phone", "Right12345", phone = phone) }
        // The account is the username here, not the phone, and the server's error text must show
        // under the error tag.
        passwordLogin("w$phone", "Wrong12345")
        compose.waitFor(hasTestTag(TestTags.LOGIN_ERROR))
        tag(TestTags.LOGIN_ERROR).assertTextEquals("用户名或密码错误")
        tag(TestTags.LOGIN_SCREEN).assertExists()

        // The code mode is opened with an empty account, so sending is refused in the app, and no
        // code exists for an empty phone.
        tag(TestTags.LOGIN_CIRCLE_CODE).performClick()
        tag(TestTags.LOGIN_SEND_CODE).performClick()
        tag(TestTags.LOGIN_ERROR).assertTextEquals("请输入手机号")
        assertNull(backend.lastSmsCode(""))
    }

    @Test
    fun qqLoginThroughTheStandInSdkBindsAPhoneAndLandsOnMain() {
        System.setProperty("paopao.stub.qq.openid", "qq$phone")
        // The agreement is ticked before QQ is opened, because this flow submits through 绑定并登录 and
        // not through the login submit button.
        tag(TestTags.LOGIN_AGREE).performClick()
        openMore(TestTags.LOGIN_MORE_QQ)
        compose.waitFor(hasText("绑定手机号"))
        fillPhoneAndCode()
        compose.onNodeWithText("绑定并登录").performClick()
        waitForMain()
        // The value set in the system property at the start must end up as the bound user's
        // qqOpenId.
        assertEquals("qq$phone", backend.withState { it.userByPhone(phone)?.qqOpenId })
    }
}
