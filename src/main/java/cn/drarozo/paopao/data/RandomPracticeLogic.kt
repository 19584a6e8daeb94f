/*
 * Picks random practice questions for one subject from the full question list, the set of ids that
 * have answer records, and the wrong-question list. Each scope's pool is built from these inputs
 * and can be narrowed by question type. pickQuestions is the entry point: it builds the three
 * type-filtered pools, gets per-pool counts from allocateMixed, and sizes the draw with drawCount.
 * In MIXED mode it draws from each pool through pickMixed; in every other mode it shuffles the
 * scope's pool and takes from the front. Nothing is stored between calls.
 */
package cn.drarozo.paopao.data

/**
 * 随机练习的题库筛选、抽题与混合比例分配。
 *
 * 混合模式：按「未做 / 错题 / 已做」三池占比抽题；某池不足时由其他池补齐，
 * 总题量不超过可用题总数。「已做」= 全量中有作答记录的题（含答对），排除错题池重复。
 */
object RandomPracticeLogic {

    /** 固定题量档位 */
    val countOptions: List<Int> = listOf(10, 20, 50, 100)

    /** 题型展示顺序 */
    val typeOrder: List<String> = listOf("SINGLE", "MULTIPLE", "JUDGE", "FILL", "SHORT")

    /** 无可抽题目时的提示 */
    fun emptyHint(scope: RandomPracticeScope): String = when (scope) {
        RandomPracticeScope.MIXED -> "没有可抽的未做、错题或已做题"
        RandomPracticeScope.ALL -> "本科目还没有题目"
        RandomPracticeScope.UNDONE -> "没有未做的题"
        RandomPracticeScope.WRONG -> "错题本是空的"
    }

    /** 未做：全量中尚无作答记录的题目 */
    fun undoneQuestions(all: List<QuestionDto>, doneIds: Set<String>): List<QuestionDto> =
        all.filter { it.id !in doneIds }

    /** 错题池 id */
    fun wrongIds(wrongQuestions: List<QuestionDto>): Set<String> =
        wrongQuestions.map { it.id }.toSet()

    /** 已做：做过但当前不在错题本中 */
    fun doneQuestions(
        all: List<QuestionDto>,
        doneIds: Set<String>,
        wrongQuestions: List<QuestionDto>
    ): List<QuestionDto> {
        val wrongIds = wrongIds(wrongQuestions)
        // A done question that is also in the wrong list goes only to the wrong pool, so the done
        // and wrong pools never share an id.
        return all.filter { it.id in doneIds && it.id !in wrongIds }
    }

    /** 按题型筛选（空集表示不限） */
    fun filterByTypes(
        list: List<QuestionDto>,
        selectedTypes: Set<String>
    ): List<QuestionDto> {
        // Types are compared after normalizeType, so selectedTypes must hold canonical keys such
        // as "SINGLE", not the Chinese names.
        if (selectedTypes.isEmpty()) return list
        return list.filter { normalizeType(it.type) in selectedTypes }
    }

    /** 按模式取池 */
    fun pool(
        scope: RandomPracticeScope,
        all: List<QuestionDto>,
        doneIds: Set<String>,
        wrongQuestions: List<QuestionDto>,
        selectedTypes: Set<String> = emptySet()
    ): List<QuestionDto> = when (scope) {
        RandomPracticeScope.ALL -> filterByTypes(all, selectedTypes)
        RandomPracticeScope.UNDONE -> filterByTypes(undoneQuestions(all, doneIds), selectedTypes)
        RandomPracticeScope.WRONG -> filterByTypes(wrongQuestions, selectedTypes)
        RandomPracticeScope.MIXED -> run {
            val undone = filterByTypes(undoneQuestions(all, doneIds), selectedTypes)
            val wrong = filterByTypes(wrongQuestions, selectedTypes)
            val done = filterByTypes(doneQuestions(all, doneIds, wrongQuestions), selectedTypes)
            // A wrong question with no answer record is also in the undone pool; seen keeps only
            // its first copy, so it is counted once, as undone.
            val seen = LinkedHashSet<String>()
            (undone + wrong + done).filter { seen.add(it.id) }
        }
    }

    /** 混合模式下三池各自抽取题数 */
    fun allocateMixed(
        target: Int,
        wrongRatio: Double,
        doneRatio: Double,
        undoneAvail: Int,
        wrongAvail: Int,
        doneAvail: Int
    ): MixedSplit {
        // The total can never exceed what the pools hold, e.g. target 50 with pools of 3, 10 and
        // 20 gives 33.
        val maxTarget = minOf(target, undoneAvail + wrongAvail + doneAvail)
        if (maxTarget <= 0) return MixedSplit(0, 0, 0)

        // Quotas come from target rather than maxTarget and are truncated toward zero, e.g. target
        // 20 with ratios 0.3 and 0.25 gives 6 wrong and 5 done.
        var wrongQuota = (target * wrongRatio).toInt().coerceAtLeast(0)
        var doneQuota = (target * doneRatio).toInt().coerceAtLeast(0)

        wrongQuota = wrongQuota.coerceIn(0, maxTarget)
        // The wrong quota is clamped first and the done quota only gets what is left, so the two
        // together never exceed maxTarget.
        doneQuota = doneQuota.coerceIn(0, maxTarget - wrongQuota)

        var wrong = minOf(wrongQuota, wrongAvail)
        var done = minOf(doneQuota, doneAvail)
        // Undone gets whatever maxTarget leaves after the two quotas, e.g. 20 − 6 − 5 = 9.
        var undone = minOf(maxTarget - wrongQuota - doneQuota, undoneAvail)

        // Any shortfall is refilled from undone first, then done, then wrong. Example: undone 3,
        // wrong 10, done 50 available gives undone 3, wrong 6, done 5; the remaining 6 cannot come
        // from undone, so done rises to 11, for a total of 20.
        var remaining = maxTarget - undone - wrong - done
        if (remaining > 0) {
            val add = minOf(remaining, undoneAvail - undone)
            undone += add
            remaining -= add
        }
        if (remaining > 0) {
            val add = minOf(remaining, doneAvail - done)
            done += add
            remaining -= add
        }
        // Because maxTarget is at most the sum of the available counts, remaining reaches zero
        // after this step, so the split always adds up to maxTarget.
        if (remaining > 0) {
            val add = minOf(remaining, wrongAvail - wrong)
            wrong += add
        }

        return MixedSplit(undone = undone, wrong = wrong, done = done)
    }

    /** 实际抽题数量（混合模式可能小于目标档位） */
    fun drawCount(
        scope: RandomPracticeScope,
        count: Int,
        mixedSplit: MixedSplit,
        poolSize: Int
    ): Int = when (scope) {
        // For MIXED the size is the split total, which can be below count; poolSize is not used.
        RandomPracticeScope.MIXED -> mixedSplit.undone + mixedSplit.wrong + mixedSplit.done
        else -> minOf(count, poolSize)
    }

    /** 开局抽题；count 为固定档位，混合模式实际题量以分配结果为准 */
    fun pickQuestions(
        scope: RandomPracticeScope,
        count: Int,
        wrongRatio: Double,
        doneRatio: Double,
        all: List<QuestionDto>,
        doneIds: Set<String>,
        wrongQuestions: List<QuestionDto>,
        selectedTypes: Set<String> = emptySet()
    ): List<QuestionDto> {
        val undone = filterByTypes(undoneQuestions(all, doneIds), selectedTypes)
        val wrong = filterByTypes(wrongQuestions, selectedTypes)
        val done = filterByTypes(doneQuestions(all, doneIds, wrongQuestions), selectedTypes)
        val split = allocateMixed(
            target = count,
            wrongRatio = wrongRatio,
            doneRatio = doneRatio,
            undoneAvail = undone.size,
            wrongAvail = wrong.size,
            doneAvail = done.size
        )
        // For other scopes, the pool size caps the draw, e.g. count 50 with 12 wrong questions
        // draws 12.
        val totalPool = pool(scope, all, doneIds, wrongQuestions, selectedTypes).size
        val drawCount = drawCount(scope, count, split, totalPool)
        if (drawCount <= 0) return emptyList()
        return when (scope) {
            RandomPracticeScope.MIXED -> pickMixed(split, undone, wrong, done)
            else -> pool(scope, all, doneIds, wrongQuestions, selectedTypes).shuffled().take(drawCount)
        }
    }

    /** 归一化题型 key，兼容中文题型名 */
    private fun normalizeType(raw: String?): String {
        val trimmed = raw.orEmpty().trim().uppercase()
        return when (trimmed) {
            "SINGLE", "单选" -> "SINGLE"
            "MULTIPLE", "多选" -> "MULTIPLE"
            "JUDGE", "判断" -> "JUDGE"
            "FILL", "填空" -> "FILL"
            "SHORT", "简答" -> "SHORT"
            else -> trimmed
        }
    }

    private fun pickMixed(
        split: MixedSplit,
        undone: List<QuestionDto>,
        wrong: List<QuestionDto>,
        done: List<QuestionDto>
    ): List<QuestionDto> {
        val result = mutableListOf<QuestionDto>()
        val used = LinkedHashSet<String>()
        fun take(pool: List<QuestionDto>, need: Int) {
            var added = 0
            for (q in pool.shuffled()) {
                if (added >= need) break
                // used.add fails for an id already taken from an earlier pool, so that question is
                // skipped and a pool may yield fewer than need.
                if (used.add(q.id)) {
                    result.add(q)
                    added++
                }
            }
        }
        // The wrong pool is drawn first, so an id that is in both the wrong and undone pools is
        // spent as a wrong question.
        take(wrong, split.wrong)
        take(undone, split.undone)
        take(done, split.done)
        // The final shuffle removes the wrong, undone, done grouping from the result order.
        return result.shuffled()
    }
}
