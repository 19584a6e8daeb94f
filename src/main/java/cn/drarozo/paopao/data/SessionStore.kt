/*
 * Keeps the signed-in session in a preferences DataStore: the token is written through
 * SessionCrypto.encrypt and read back through decodeStoredToken with SessionCrypto::decrypt, the
 * user is stored as JSON, and an exam id and last login method sit alongside. Each value is
 * exposed as a Flow over the store's data, and each suspend getter reads its current value with
 * first().
 */
package cn.drarozo.paopao.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SessionStore(private val context: Context) {
    /**
     * ignoreUnknownKeys lets stored user JSON that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val tokenKey = stringPreferencesKey("token")
    private val userKey = stringPreferencesKey("user")
    private val examKey = stringPreferencesKey("exam_id")
    private val lastLoginKey = stringPreferencesKey("last_login_method")

    val tokenFlow: Flow<String?> = context.sessionDataStore.data.map { prefs ->
        decodeStoredToken(prefs[tokenKey], SessionCrypto::decrypt)
    }

    val examIdFlow: Flow<String?> = context.sessionDataStore.data.map { it[examKey] }
    val lastLoginFlow: Flow<String?> = context.sessionDataStore.data.map { it[lastLoginKey] }
    /**
     * A user string that fails to parse yields null instead of throwing into collectors.
     */
    val userFlow: Flow<AuthUser?> = context.sessionDataStore.data.map { prefs ->
        prefs[userKey]?.let { runCatching { json.decodeFromString<AuthUser>(it) }.getOrNull() }
    }

    suspend fun token(): String? = tokenFlow.first()
    suspend fun examId(): String? = examIdFlow.first()
    suspend fun user(): AuthUser? = userFlow.first()
    suspend fun lastLoginMethod(): String? = lastLoginFlow.first()

    suspend fun saveSession(session: AuthSessionDto) {
        context.sessionDataStore.edit { prefs ->
            prefs[tokenKey] = SessionCrypto.encrypt(session.token)
            prefs[userKey] = json.encodeToString(session.user)
        }
    }

    suspend fun setExamId(id: String?) {
        context.sessionDataStore.edit { prefs ->
            if (id.isNullOrBlank()) {
                prefs.remove(examKey)
            } else {
                prefs[examKey] = id
            }
        }
    }

    suspend fun saveLastLogin(method: String) {
        context.sessionDataStore.edit { it[lastLoginKey] = method }
    }

    /**
     * Keeps the last login method, unlike clear(), which removes every key.
     */
    suspend fun clearSession() {
        context.sessionDataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs.remove(userKey)
            prefs.remove(examKey)
        }
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}
