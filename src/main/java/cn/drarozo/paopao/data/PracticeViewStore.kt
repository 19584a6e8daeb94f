/*
 * Keeps the practice screen's skin name and reading-mode flag. Each value is read from
 * SharedPreferences at construction and exposed as a read-only StateFlow, and each setter updates
 * the flow and then persists the value.
 */
package cn.drarozo.paopao.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** skin + 阅读护眼，本机 SharedPreferences。 */
class PracticeViewStore(context: Context) {
    private val prefs = context.getSharedPreferences("paopao_practice_view_v1", Context.MODE_PRIVATE)

    /**
     * The elvis fallback keeps the flow non-null.
     */
    private val _skin = MutableStateFlow(prefs.getString(KEY_SKIN, SKIN_DEFAULT) ?: SKIN_DEFAULT)
    val skin: StateFlow<String> = _skin.asStateFlow()

    private val _reading = MutableStateFlow(prefs.getBoolean(KEY_READING, false))
    val reading: StateFlow<Boolean> = _reading.asStateFlow()

    fun setSkin(skin: String) {
        // The flow updates first so collectors see the change at once, while apply() writes to
        // disk in the background; any string is accepted.
        _skin.value = skin
        prefs.edit().putString(KEY_SKIN, skin).apply()
    }

    fun setReading(on: Boolean) {
        _reading.value = on
        prefs.edit().putBoolean(KEY_READING, on).apply()
    }

    companion object {
        private const val KEY_SKIN = "skin"
        private const val KEY_READING = "reading"
        const val SKIN_DEFAULT = "default"
        const val SKIN_GREEN = "green"
        const val SKIN_PINK = "pink"
        const val SKIN_WARM = "warm"
    }
}
