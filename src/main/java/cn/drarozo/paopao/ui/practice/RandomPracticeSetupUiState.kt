/*
 * Holds the chosen settings for a random practice round and the loaded question data, and derives
 * the rest through getters that recompute on every read and are never cached. The type-filtered
 * lists feed mixedSplit, which feeds drawCount alongside the size of pool; the arithmetic itself
 * is delegated to RandomPracticeLogic.
 */
package cn.drarozo.paopao.ui.practice

import cn.drarozo.paopao.data.MixedSplit
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.RandomPracticeLogic
import cn.drarozo.paopao.data.RandomPracticeScope

data class RandomPracticeSetupUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val count: Int = 10,
    val scope: RandomPracticeScope = RandomPracticeScope.MIXED,
    val wrongRatio: Float = 0.30f,
    val doneRatio: Float = 0.00f,
    val selectedTypes: Set<String> = emptySet(),
    val allQuestions: List<QuestionDto> = emptyList(),
    val doneIds: Set<String> = emptySet(),
    val wrongQuestions: List<QuestionDto> = emptyList(),
) {
    /**
     * Normalizes each question's type and removes duplicates, then keeps only the types found in
     * RandomPracticeLogic.typeOrder, in that order, so a type missing from typeOrder never becomes
     * an option.
     */
    val typeOptions: List<String>
        get() = allQuestions
            .map { PracticeJudge.normalizeType(it.type) }
            .toSet()
            .let { types -> RandomPracticeLogic.typeOrder.filter { types.contains(it) } }

    val allQuestionsByType: List<QuestionDto>
        get() = RandomPracticeLogic.filterByTypes(allQuestions, selectedTypes)

    val wrongQuestionsByType: List<QuestionDto>
        get() = RandomPracticeLogic.filterByTypes(wrongQuestions, selectedTypes)

    val undoneQuestions: List<QuestionDto>
        get() = RandomPracticeLogic.filterByTypes(
            RandomPracticeLogic.undoneQuestions(allQuestions, doneIds),
            selectedTypes,
        )

    val doneQuestions: List<QuestionDto>
        get() = RandomPracticeLogic.filterByTypes(
            RandomPracticeLogic.doneQuestions(allQuestions, doneIds, wrongQuestions),
            selectedTypes,
        )

    val pool: List<QuestionDto>
        get() = RandomPracticeLogic.pool(
            scope = scope,
            all = allQuestions,
            doneIds = doneIds,
            wrongQuestions = wrongQuestions,
            selectedTypes = selectedTypes,
        )

    /**
     * Availability counts come from the type-filtered lists, so changing selectedTypes changes the
     * split even when count and the ratios stay the same.
     */
    val mixedSplit: MixedSplit
        get() = RandomPracticeLogic.allocateMixed(
            target = count,
            wrongRatio = wrongRatio.toDouble(),
            doneRatio = doneRatio.toDouble(),
            undoneAvail = undoneQuestions.size,
            wrongAvail = wrongQuestionsByType.size,
            doneAvail = doneQuestions.size,
        )

    val drawCount: Int
        get() = RandomPracticeLogic.drawCount(scope, count, mixedSplit, pool.size)

    /**
     * The remainder after the other two ratios, floored at 0. For example, 0.30 and 0.00 give
     * 0.70, while 0.80 and 0.50 give 0 rather than -0.30.
     */
    val undoneRatio: Float
        get() = (1f - wrongRatio - doneRatio).coerceAtLeast(0f)
}
