/*
 * Backs the random-practice setup screen. It loads a subject's full question list, answered ids
 * and wrong questions into one StateFlow, alongside the user's count, scope, type and ratio
 * choices. Setters keep wrongRatio plus doneRatio at or below 1. load must run before
 * startPractice, which reads the current state and the loaded subjectId, picks questions and
 * stores them in RandomPracticeSession.
 */
package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.RandomPracticeLogic
import cn.drarozo.paopao.data.RandomPracticeScope
import cn.drarozo.paopao.data.RandomPracticeSession
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RandomPracticeSetupViewModel(
    app: Application,
) : AndroidViewModel(app) {
    private val practice: PracticeRepository = (app as PaopaoApp).practice
    private val _ui = MutableStateFlow(RandomPracticeSetupUiState())
    val ui: StateFlow<RandomPracticeSetupUiState> = _ui.asStateFlow()

    private var subjectId = ""

    fun load(subjectId: String) {
        // A reload is skipped only when the same subject already has questions loaded, so an empty
        // result or a failed load is fetched again on the next call.
        if (this.subjectId == subjectId && _ui.value.allQuestions.isNotEmpty()) return
        this.subjectId = subjectId

        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            runCatching {
                // The three fetches run concurrently. Only a failure in fetchAllQuestions reaches
                // onFailure and sets error; the answered ids and wrong questions fall back to
                // empty collections instead.
                val allDeferred = async { practice.fetchAllQuestions(subjectId) }
                val doneDeferred = async {
                    runCatching { practice.answeredQuestionIds(subjectId) }.getOrDefault(emptySet())
                }
                val wrongDeferred = async {
                    runCatching { practice.wrongPracticeQuestions(subjectId) }.getOrDefault(emptyList())
                }
                _ui.update {
                    it.copy(
                        loading = false,
                        allQuestions = allDeferred.await(),
                        doneIds = doneDeferred.await(),
                        wrongQuestions = wrongDeferred.await(),
                    )
                }
            }.onFailure { e ->
                _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    fun setCount(n: Int) {
        _ui.update { it.copy(count = n) }
    }

    fun setScope(scope: RandomPracticeScope) {
        _ui.update { it.copy(scope = scope) }
    }

    /**
     * Works on a mutable copy so the state gets a new set, which makes the update observable.
     */
    fun toggleType(type: String) {
        _ui.update { state ->
            val next = state.selectedTypes.toMutableSet()
            if (type in next) next.remove(type) else next.add(type)
            state.copy(selectedTypes = next)
        }
    }

    fun clearTypes() {
        _ui.update { it.copy(selectedTypes = emptySet()) }
    }

    /**
     * The ceiling depends on the other ratio. For example, with doneRatio 0.7 a request of 0.5
     * becomes 0.3.
     */
    fun setWrongRatio(v: Float) {
        _ui.update { state ->
            state.copy(wrongRatio = v.coerceIn(0f, (1f - state.doneRatio)))
        }
    }

    fun setDoneRatio(v: Float) {
        _ui.update { state ->
            state.copy(doneRatio = v.coerceIn(0f, (1f - state.wrongRatio)))
        }
    }

    /**
     * Negative values become 0, and sums above 1 are scaled proportionally. For example, 0.6 and
     * 0.9 sum to 1.5, so k≈0.667, giving 0.4 and 0.6.
     */
    fun setMixedRatios(wrong: Float, done: Float) {
        var w = wrong.coerceAtLeast(0f)
        var d = done.coerceAtLeast(0f)
        // Scale both down proportionally so their sum never exceeds 1.
        if (w + d > 1f) {
            val k = 1f / (w + d)
            w *= k
            d *= k
        }
        _ui.update { it.copy(wrongRatio = w, doneRatio = d) }
    }

    /**
     * Returns false without touching the session when drawCount is not positive or when picking
     * yields no questions.
     */
    fun startPractice(): Boolean {
        val state = _ui.value
        if (state.drawCount <= 0) return false
        val questions = RandomPracticeLogic.pickQuestions(
            scope = state.scope,
            count = state.count,
            wrongRatio = state.wrongRatio.toDouble(),
            doneRatio = state.doneRatio.toDouble(),
            all = state.allQuestions,
            doneIds = state.doneIds,
            wrongQuestions = state.wrongQuestions,
            selectedTypes = state.selectedTypes,
        )
        if (questions.isEmpty()) return false
        RandomPracticeSession.set(subjectId, questions)
        return true
    }
}
