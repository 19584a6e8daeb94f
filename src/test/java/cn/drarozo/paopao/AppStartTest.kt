/*
 * Launches MainActivity under Robolectric against the shared test backend and checks the first-run
 * path. The privacy gate appears, agreeing leads to the login screen, and the consent is
 * persisted.
 */
package cn.drarozo.paopao

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import cn.drarozo.paopao.data.PrivacyConsent
import cn.drarozo.paopao.testing.TestBackend
import cn.drarozo.paopao.ui.testing.TestTags
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init {
        // Runs at construction, before the compose rule launches the activity, so the backend
        // address is set and any old session is cleared first.
        TestBackend.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsPrivacyGateAndAgreeingOpensLogin() {
        assertTrue(compose.activity.application is PaopaoApp)
        compose.onNodeWithTag("privacy_gate").assertIsDisplayed()
        compose.onNodeWithTag("privacy_agree").performClick()
        // Navigation after agreeing is asynchronous, so the test polls for up to five seconds for
        // a login-screen node instead of asserting at once.
        compose.waitUntil(5_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasTestTag(TestTags.LOGIN_SCREEN)).fetchSemanticsNodes().isNotEmpty()
        }
        // Checked after the login screen appears, so agreement must have been written to storage
        // by then.
        assertTrue(PrivacyConsent.isAgreed(compose.activity))
    }
}
