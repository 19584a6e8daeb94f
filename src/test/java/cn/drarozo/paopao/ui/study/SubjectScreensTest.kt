package cn.drarozo.paopao.ui.study

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.testing.waitIdleUntil
import cn.drarozo.paopao.ui.library.SubjectDetailScreen
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The guide and the detail screen on their own, as their routes show them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SubjectScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so TestBackend.app is read each time it is used.
     */
    private val app get() = TestBackend.app

    @Test
    fun guideSearchFindsASubjectAndSaysWhenNothingMatches() {
        TestBackend.loggedInUser()
        compose.setContent {
            // The guide's view model is created by viewModel() inside this composition, since no
            // shared session is needed here.
            SubjectGuideScreen(onBack = {}, onPick = {}, onBanks = {}, onLogin = {}, onClear = {}, model = viewModel())
        }
        compose.waitFor(hasTestTag(TestTags.subjectGuideRow("1")))
        // The search field only exists after the icon is clicked, which is why the field is found
        // by its set-text action only after the click.
        compose.onNodeWithContentDescription("搜索科目").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("普通话")
        // "普通话" matches only subject "3", so the test waits for its row and then expects the row
        // of subject "1" to be gone.
        compose.waitFor(hasTestTag(TestTags.subjectGuideRow("3")))
        compose.onNodeWithTag(TestTags.subjectGuideRow("1")).assertDoesNotExist()

        // performTextInput adds to the existing text, so the field is cleared before the second
        // query.
        field.performTextClearance()
        field.performTextInput("不存在的科目")
        compose.waitFor(hasText("没有找到相关科目"))
    }

    @Test
    fun detailStartsAFreeTrialAndEntersStudyOfAnOwnedSubject() {
        TestBackend.loggedInUser()
        val userId = runBlocking { app.sessionStore.user()!!.id }
        // A state value, so that assigning it later recomposes the same detail screen with another
        // subject; setContent can be called only once per test.
        var subjectId by mutableStateOf("3")
        // onGoStudy appends each bank id it receives, and the test then reads the list to see
        // which banks were opened and in what order.
        val studied = CopyOnWriteArrayList<String>()
        compose.setContent {
            SubjectDetailScreen(subjectId = subjectId, onBack = {}, onGoStudy = { studied += it }, sessionVm = viewModel())
        }

        // 普通话 is a free-experience subject: 免费体验 records the trial, then opens its bank.
        val trialButton = hasText("免费体验") and hasClickAction()
        compose.waitFor(trialButton)
        compose.onNode(trialButton).performClick()
        // Starting the trial goes through the server first, so the test waits until the callback
        // has fired.
        compose.waitIdleUntil { studied.isNotEmpty() }
        assertEquals(listOf("103"), studied)
        assertTrue(TestBackend.backend.withState { it.trials[userId]?.contains("3") == true })
        assertEquals("103", runBlocking { app.sessionStore.examId() })

        // An owned subject offers 进入学习 and opens its bank without a trial.
        TestBackend.backend.withState { it.memberships.getOrPut(userId) { linkedSetOf() } += "1" }
        subjectId = "1"
        compose.waitFor(hasText("进入学习"))
        compose.onNodeWithText("进入学习").performClick()
        compose.waitIdleUntil { studied.size == 2 }
        assertEquals("101", studied[1])
        // `!= true` passes both when the user has no trial set at all and when the set lacks "1".
        assertTrue(TestBackend.backend.withState { it.trials[userId]?.contains("1") != true })
    }
}
