/*
 * Keeps the user's settings in a StateFlow, seeded from a JSON cache in SharedPreferences and
 * replaced by the server copy on load. Each update copies the current value, applies the mutation,
 * publishes and caches it, then sends it to the server after a 600 ms debounce or at once. A
 * version counter, raised by each server-bound update and by logout, lets stale fetches and
 * superseded saves be dropped.
 */
package cn.drarozo.paopao.data

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserSettingsStore(
    context: Context,
    private val repo: SettingsRepository,
    private val sessionStore: SessionStore
) {
    private val prefs = context.getSharedPreferences("paopao_user_settings_v1", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var saveJob: Job? = null
    private var settingsVersion = 0

    /**
     * The cache is decoded into the default instance before it becomes the initial value; a
     * missing or undecodable entry leaves the defaults.
     */
    private val _settings = MutableStateFlow(UserSettings().also { loadFromCache(it) })
    val settings: StateFlow<UserSettings> = _settings.asStateFlow()

    /**
     * Any fontSize other than "sm" or "lg", including an empty one, scales by 1.0.
     */
    fun getFontSizeScale(): Double = when (_settings.value.practice.fontSize) {
        "sm" -> 0.92
        "lg" -> 1.15
        else -> 1.0
    }

    fun examDate(bankId: String?): String? {
        if (bankId.isNullOrBlank()) return null
        return _settings.value.examDates[bankId]?.takeIf { it.isNotBlank() }
    }

    suspend fun load(token: String?) {
        if (token.isNullOrBlank()) return
        val version = settingsVersion
        // Failures other than cancellation are swallowed and leave the current settings unchanged;
        // cancellation is rethrown so the caller's coroutine still stops.
        runCatching { repo.fetch() }
            .onSuccess { s ->
                // Ignore the server copy if a local update happened meanwhile.
                if (version == settingsVersion) {
                    _settings.value = s
                    writeCache(s)
                }
            }
            .onFailure { if (it is CancellationException) throw it }
    }

    fun update(token: String?, mutate: (UserSettings) -> Unit) {
        // Mutating the current instance in place would make old and new values equal, so the
        // StateFlow would not notify collectors.
        val next = deepCopy(_settings.value).also(mutate)
        _settings.value = next
        writeCache(next)
        if (token.isNullOrBlank()) return
        // Debounce: each call cancels the pending save, so three calls 200 ms apart send only the
        // third, 600 ms after it.
        saveJob?.cancel()
        val version = ++settingsVersion
        saveJob = scope.launch {
            delay(600)
            saveToServer(next, token, version)
        }
    }

    suspend fun updateImmediate(token: String?, mutate: (UserSettings) -> Unit) {
        val next = deepCopy(_settings.value).also(mutate)
        _settings.value = next
        writeCache(next)
        if (token.isNullOrBlank()) return
        saveJob?.cancel()
        val version = ++settingsVersion
        saveToServer(next, token, version)
    }

    fun clearForLogout() {
        // Raising the version makes a fetch still in flight discard its result.
        settingsVersion++
        saveJob?.cancel()
        _settings.value = UserSettings()
        prefs.edit().clear().apply()
    }

    /**
     * The exam-date map and nested objects are copied so the mutation cannot alter the previously
     * published value.
     */
    private fun deepCopy(s: UserSettings) = s.copy(
        examDates = s.examDates.toMap(),
        practice = s.practice.copy(),
        notify = s.notify.copy()
    )

    private suspend fun saveToServer(payload: UserSettings, token: String, atLeastVersion: Int) {
        // A newer update has superseded this one.
        if (atLeastVersion < settingsVersion) return
        runCatching { repo.put(payload) }
            .onFailure { if (it is CancellationException) throw it }
    }

    private fun loadFromCache(target: UserSettings) {
        val raw = prefs.getString(CACHE_KEY, null) ?: return
        runCatching {
            val cached = json.decodeFromString<CachedSettings>(raw)
            target.examDates = cached.examDates
            target.dailyGoal = cached.dailyGoal
            target.practice = cached.practice
            target.notify = cached.notify
        }
    }

    /**
     * Write failures are ignored and the cache may lag the in-memory value.
     */
    private fun writeCache(s: UserSettings) {
        runCatching {
            val cached = CachedSettings(
                examDates = s.examDates,
                dailyGoal = s.dailyGoal,
                practice = s.practice,
                notify = s.notify
            )
            prefs.edit().putString(CACHE_KEY, json.encodeToString(cached)).apply()
        }
    }

    companion object {
        private const val CACHE_KEY = "settings"
    }
}
