/*
 * Keeps a single resumable practice snapshot in memory, mirrors it to a StateFlow and stores it as
 * JSON in private SharedPreferences. The constructor loads it, and save and clear update all three
 * together.
 */
package cn.drarozo.paopao.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** 单条继续练习（仅一槽；paper 与其他模式互斥）。 */
class ContinuePracticeStore(context: Context) {
    private val prefs = context.getSharedPreferences("paopao_continue_practice_v1", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val _snapshotFlow = MutableStateFlow<ContinueSnapshot?>(null)
    /** 与 [snapshot] 同步，可供观察。 */
    val snapshotFlow: StateFlow<ContinueSnapshot?> = _snapshotFlow.asStateFlow()
    private var snapshot: ContinueSnapshot? = null

    init {
        loadFromPrefs()
    }

    /**
     * Needs a matching bankId plus some progress, so a snapshot at currentIndex 0 with no answered
     * indexes returns false.
     */
    fun hasResumable(bankId: String): Boolean {
        val s = snapshot ?: return false
        if (s.bankId != bankId) return false
        return s.currentIndex > 0 || s.answeredIndexes.isNotEmpty()
    }

    fun save(snap: ContinueSnapshot) {
        snapshot = snap
        _snapshotFlow.value = snap
        persist()
    }

    fun current(): ContinueSnapshot? = snapshot

    fun clear() {
        snapshot = null
        _snapshotFlow.value = null
        prefs.edit().remove(KEY).apply()
    }

    /**
     * Clears only a "paper" snapshot whose bank and paper ids both match, returning true when it
     * cleared.
     */
    fun clearPaperProgress(bankId: String, paperId: String): Boolean {
        val s = snapshot ?: return false
        if (s.kind != "paper" || s.bankId != bankId || s.paperId != paperId) return false
        clear()
        return true
    }

    private fun persist() {
        val s = snapshot ?: return
        // An encoding failure is swallowed, leaving the previously stored JSON in place.
        runCatching { prefs.edit().putString(KEY, json.encodeToString(ContinueSnapshot.serializer(), s)).apply() }
    }

    private fun loadFromPrefs() {
        val raw = prefs.getString(KEY, null) ?: return
        // Stored JSON that fails to decode becomes null instead of throwing; the raw string stays
        // in prefs.
        snapshot = runCatching { json.decodeFromString(ContinueSnapshot.serializer(), raw) }.getOrNull()
        _snapshotFlow.value = snapshot
    }

    companion object {
        private const val KEY = "snapshot"
    }
}
