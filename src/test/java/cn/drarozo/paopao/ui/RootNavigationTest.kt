package cn.drarozo.paopao.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app as MainActivity starts it: privacy gate, login, the main tabs and the root routes. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RootNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private val password = "Passw0rd123"
    private lateinit var account: String

    @Before
    fun setUp() {
        val backend = TestBackend.start()
        // The session store outlives one test in this JVM: start logged out.
        runBlocking { TestBackend.app.auth.logout() }
        account = "r" + TestBackend.uniquePhone()
        backend.withState { st ->
            val user = st.createUser(account, password)
            // A trial of subject 1 (bank 101), so the guide lists it among the user's own banks.
            st.trials.getOrPut(user.id) { linkedSetOf() } += "1"
        }
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun agreeAndLogin() {
        compose.waitFor(hasTestTag(TestTags.PRIVACY_GATE))
        compose.onNodeWithTag(TestTags.PRIVACY_AGREE).performClick()
        compose.waitFor(hasTestTag(TestTags.LOGIN_SCREEN))
        compose.onNodeWithTag(TestTags.LOGIN_CIRCLE_PASSWORD).performClick()
        compose.onNodeWithTag(TestTags.LOGIN_ACCOUNT).performTextInput(account)
        compose.onNodeWithTag(TestTags.LOGIN_PASSWORD).performTextInput(password)
        compose.onNodeWithTag(TestTags.LOGIN_AGREE).performClick()
        compose.onNodeWithTag(TestTags.LOGIN_SUBMIT).performClick()
    }

    @Test
    fun gateThenLoginThenMainTabsAndASubjectPickedThroughARootRoute() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        agreeAndLogin()

        // The study tab without a chosen subject: its prompt opens the subject guide, a root route,
        // where the user's bank of subject 1 is picked.
        compose.waitFor(hasText("选择科目"))
        compose.onNodeWithText("选择科目").performClick()
        compose.waitFor(hasTestTag(TestTags.subjectGuideRow("1")))
        compose.onNodeWithTag(TestTags.subjectGuideRow("1")).performClick()

        // Back on main with a subject: the tab bar shows and every tab can be reached.
        compose.waitFor(hasTestTag(TestTags.TAB_REPORT))
        for (tab in listOf(TestTags.TAB_REPORT, TestTags.TAB_BANKS, TestTags.TAB_MINE, TestTags.TAB_STUDY)) {
            compose.onNodeWithTag(tab).performClick()
            compose.waitForIdle()
            compose.onNodeWithTag(tab).assertIsSelected()
        }
        compose.waitFor(hasText("会计基础题库"))
    }

    @Test
    fun aRouteStoredBeforeLoginOpensAfterLogin() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { ViewModelProvider(it)[SessionViewModel::class.java].setPendingAfterLogin(Routes.Settings) }
        agreeAndLogin()
        compose.waitFor(hasText("设置"))
        compose.onNodeWithTag(TestTags.LOGIN_SCREEN).assertDoesNotExist()
    }
}
