package cn.drarozo.paopao.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.drarozo.paopao.testing.TestBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session storage and server settings, through the real PaopaoApp against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Starting here, in the field initialiser, also clears any session an earlier test left in
     * this JVM.
     */
    private val backend = TestBackend.start()
    private val app get() = TestBackend.app

    private suspend fun register(): AuthSessionDto =
        app.auth.passwordRegister("u${System.nanoTime()}", "secret123", "测试")

    @Test
    fun sessionIsReadBackEncryptedAfterTheStoreIsRebuilt() = runBlocking {
        val session = register()
        // A fresh SessionStore over the same DataStore proves the session is read back from
        // storage, not kept in memory.
        val rebuilt = SessionStore(app)
        assertEquals(session.token, rebuilt.token())
        assertEquals(session.user.id, rebuilt.user()?.id)
        val tokenKey = stringPreferencesKey("token")
        // The raw preference differs from the token, which shows it is not stored in plain text.
        assertNotEquals(session.token, app.sessionDataStore.data.first()[tokenKey])
        // A stored value that no longer decrypts reads as signed out.
        app.sessionDataStore.edit { it[tokenKey] = "broken" }
        assertNull(SessionStore(app).token())
    }

    @Test
    fun settingsAreSavedToAndLoadedFromTheServer() = runBlocking {
        val token = register().token
        app.userSettings.updateImmediate(token) { it.dailyGoal = 42 }
        // Reads the server's own copy, proving updateImmediate sent the change rather than only
        // keeping it locally.
        val saved = backend.withState { it.userByToken(token)!!.settings }
        assertEquals(42, saved["dailyGoal"]?.jsonPrimitive?.intOrNull)

        // The reverse direction: server state written directly, then loaded, including a nested
        // practice object.
        backend.withState { st ->
            st.userByToken(token)!!.settings = buildJsonObject {
                put("dailyGoal", 77)
                put("practice", buildJsonObject { put("fontSize", "lg") })
            }
        }
        app.userSettings.load(token)
        assertEquals(77, app.userSettings.settings.value.dailyGoal)
        assertEquals("lg", app.userSettings.settings.value.practice.fontSize)
    }
}
