/*
 * Adds one card per favourited row to a lazy list, skipping rows that have no question. Tapping a
 * card runs a remembered practice action built from the question and the shared bank and
 * type-filter states. The heart button launches an unfavourite call on the given scope, then bumps
 * reloadKey so the caller reloads, or writes the failure message into error.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.FavoriteRow
import cn.drarozo.paopao.ui.components.PaopaoCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.favoriteItems(
    items: List<FavoriteRow>,
    onPractice: (String, String, String) -> Unit,
    scope: CoroutineScope,
    reloadKey: MutableIntState,
    error: MutableState<String?>,
    currentBankId: MutableState<String>,
    typeFilter: MutableState<String>,
) {
    items(items) { row ->
        // 没有题目内容的收藏行不显示
        val question = row.question ?: return@items
        // Keyed on the callback, the bank state holder and the question, so recomposition reuses
        // the same action instance while none of them change.
        val onPracticeAction = remember(onPractice, currentBankId, question) {
            FavoritesPracticeAction(onPractice, question, currentBankId, typeFilter)
        }
        PaopaoCard(
            onClick = onPracticeAction,
        ) {
            QuestionCard(
                question = question,
                isFavorite = true,
                showExplain = false,
                onToggleFavorite = {
                    scope.launch {
                        val app = PaopaoApp.instance
                        // Unfavouriting drops the row, so the list reloads once the server has it.
                        try {
                            app.practice.toggleFavorite(question.id, false)
                            reloadKey.intValue++
                        } catch (e: Exception) {
                            // On failure the list is left as it is and reloadKey is not bumped;
                            // the exception message may itself be null.
                            error.value = e.message
                        }
                    }
                },
            )
        }
    }
}
