/*
 * Runs the app's AuthRepository against a StubBackend started fresh for each test on a free port.
 * The app is pointed at it through the paopao.api.origin system property. The single test walks
 * through register, logout, a refused login, a correct login and a profile read, checking after
 * each step that the session store holds the matching token.
 */
package cn.drarozo.paopao.stubs

import androidx.test.core.app.ApplicationProvider
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

/** The app's AuthRepository registers and signs in against the backend stand-in, reached through ApiConfig's setting. */
@RunWith(RobolectricTestRunner::class)
class StubAuthTest {
    private lateinit var backend: StubBackend

    @Before
    fun start() {
        // Port 0 lets the system choose a free port, which baseUrl then carries.
        backend = StubBackend.start(port = 0)
        System.setProperty("paopao.api.origin", backend.baseUrl)
    }

    @After
    fun stop() {
        // Cleared so later tests in this JVM do not inherit this server's address.
        System.clearProperty("paopao.api.origin")
        backend.stop()
    }

    @Test
    fun registerLogoutAndLogInAgain() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<PaopaoApp>()

        val registered = app.auth.passwordRegister("alice", "secret123", "爱丽丝")
        assertEquals("alice", registered.user.username)
        assertTrue(registered.user.hasPassword)
        // Registration also signs in: the store holds the returned token.
        assertEquals(registered.token, app.sessionStore.token())

        app.auth.logout()
        // Logout empties the session store, which the refused login below starts from.
        assertNull(app.sessionStore.token())

        try {
            app.auth.passwordLogin("alice", "wrong-password")
            fail("a wrong password must be refused")
        } catch (e: ApiException) {
            // A wrong password surfaces as an ApiException carrying status 401.
            assertEquals(401, e.code)
        }

        val session = app.auth.passwordLogin("alice", "secret123")
        // Logging in again resolves to the same account created by registration.
        assertEquals(registered.user.id, session.user.id)
        assertEquals(session.token, app.sessionStore.token())
        // The profile call returns the real name given at registration.
        assertEquals("爱丽丝", app.auth.me().realName)
    }
}
