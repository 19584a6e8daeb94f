/*
 * Opens the community module from the study tab of the running app, after adding the subject to
 * the user's trials and setting the current exam. The tests change the shared backend's topic
 * list, and the added and removed lists record those changes so tearDown can undo them for later
 * tests. One test pages through topics, refreshes the list and opens a detail whose body is
 * checked in the activity's Android view tree. The other empties one exam's topics to reach the
 * empty state.
 */
package cn.drarozo.paopao.ui.community

import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.MainActivity
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.testing.waitFor
import cn.drarozo.paopao.ui.testing.TestTags
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The community list and topic detail, opened from the study tab's module as the app joins them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CommunityScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Nullable so that tearDown still works when a test never opened the screen.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val added = mutableListOf<JsonObject>()
    private val removed = mutableListOf<JsonObject>()

    @After
    fun tearDown() {
        scenario?.close()
        // Runs even after a failure; restored topics are appended at the end, so the list's order
        // may differ from the seed's.
        TestBackend.backend.withState { st -> st.topics.removeAll(added); st.topics.addAll(removed) }
    }

    private fun openCommunity(bankId: String, subjectId: String) {
        val username = TestBackend.loggedInUser()
        // The subject's trial puts its bank among the user's banks, as picking it in the guide does.
        TestBackend.backend.withState { st ->
            st.trials.getOrPut(st.users.values.first { it.username == username }.id) { linkedSetOf() } += subjectId
        }
        // Both openCommunity calls pair a bank id with its subject id, as in "101" with "1".
        runBlocking { TestBackend.app.sessionStore.setExamId(bankId) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitFor(hasTestTag(TestTags.studyModule("community")))
        // The module may be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithTag(TestTags.studyModule("community")).performScrollTo().performClick()
    }

    /**
     * Depth-first in child order, collecting the text of every TextView; other leaf views add
     * nothing.
     */
    private fun textViews(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listPagesByCursorRefreshesAndATopicOpensWithBodyAndImages() {
        // Eight old topics after the seed's three of exam 11: the list needs a second page.
        TestBackend.backend.withState { st ->
            repeat(8) { i ->
                val topic = buildJsonObject {
                    put("id", "old$i"); put("examId", "11"); put("title", "旧帖 $i"); put("summary", "")
                    // Dates run from 2020-01-10 for i = 0 to 2020-01-17 for i = 7.
                    put("createdAt", "2020-01-${10 + i}T08:00:00+08:00"); put("categoryName", "经验"); put("contentHtml", "<p>旧</p>")
                }
                added += topic
                st.topics += topic
            }
        }
        openCommunity("101", "1")
        compose.waitFor(hasText("最近动态"))
        compose.waitFor(hasText("旧帖 0"))
        // Reaching the end of the first page loads the next one by its cursor, until none is left.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("没有更多了")) }.isSuccess }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("旧帖 7"))

        // A swipe down on the list must bring the seeded topic back into it.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitFor(hasText("会计基础备考经验分享"))

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("会计基础备考经验分享"))
        compose.onNodeWithText("会计基础备考经验分享").performClick()
        compose.waitFor(hasContentDescription("查看图片"))
        compose.waitForIdle()
        // The body is read from Android views, not from Compose semantics, so the walk starts at
        // the window's decor view.
        scenario!!.onActivity { activity ->
            val body = textViews(activity.window.decorView).joinToString("\n")
            assertTrue(body, body.contains("第一个月过教材"))
        }
    }

    @Test
    fun examWithNoTopicsShowsEmptyState() {
        TestBackend.backend.withState { st ->
            removed += st.topics.filter { (it["examId"] as? JsonPrimitive)?.content == "13" }
            st.topics.removeAll(removed)
        }
        openCommunity("103", "3")
        compose.waitFor(hasText("最近动态"))
        compose.waitFor(hasText("暂时没有新动态"))
    }
}
