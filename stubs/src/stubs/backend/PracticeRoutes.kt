// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: answer records and what derives from them (latest answers, answered ids,
// wrong questions, stats), favourites, paper detail, practice progress, reports, and the AI judge /
// AI coach stand-ins behind the server's VIP check.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private fun StubState.record(user: User, bankId: String, qid: String, userAnswer: String, correct: Boolean, mode: String, seconds: Int, paperId: String?) {
    readableBank(bankId, user)
    val q = questions[qid]?.takeIf { it.bankId == bankId } ?: throw StubError(404, "题目不存在：$qid")
    answers += AnswerRecord(newId(), user.id, bankId, q.id, userAnswer, correct, mode.uppercase(), seconds, now(), paperId)
}

/** Loose text match of a short answer against the reference (the stand-in of the AI judge). */
private fun judgeShort(reference: String, answer: String): Boolean {
    fun norm(s: String) = s.replace(Regex("[\\s，。、；;,.！!？?“”\"'（）()]"), "")
    val ref = norm(reference)
    val ans = norm(answer)
    if (ans.isEmpty()) return false
    if (ref.isEmpty() || ref.contains(ans) && ans.length * 2 >= ref.length || ans.contains(ref)) return true
    val refChars = ref.toSet()
    return ans.toSet().count { it in refChars } >= refChars.size * 0.6
}

private fun StubState.wrongQuery(c: Call): Pair<String, String?> {
    val bankId = c.q("bankId")
    readableBank(bankId, c.me)
    return bankId to c.q("from").ifBlank { null }
}

internal fun Router.practiceRoutes(st: StubState) {
    post("answer-records") { c ->
        val correct = c.bool("isCorrect") ?: c.bool("correct") ?: false
        st.record(c.me, c.required("bankId", "题库"), c.required("questionId", "题目"), c.str("userAnswer").orEmpty(),
            correct, c.str("mode") ?: "CHAPTER", (c.int("usedSeconds") ?: 1).coerceIn(1, 21600), c.str("paperId"))
        ok()
    }
    post("answer-records/batch") { c ->
        val u = c.me
        val bankId = c.required("bankId", "题库")
        val mode = (c.str("mode") ?: "MOCK").uppercase()
        val paperId = c.str("paperId")?.takeIf { it.isNotBlank() }
        val records = (c.body["records"] as? JsonArray).orEmpty().map { it.jsonObject }
        val used = (c.int("usedSeconds") ?: 0).coerceAtLeast(0)
        val each = if (records.isEmpty()) 0 else (used / records.size).coerceAtLeast(1)
        records.forEach { r ->
            st.record(u, bankId, r.s("questionId") ?: throw StubError(400, "缺少题目"), r.s("userAnswer").orEmpty(),
                r.b("isCorrect") ?: false, mode, each, paperId)
        }
        val correctCount = records.count { it.b("isCorrect") == true }
        val total = (c.int("totalCount") ?: records.size).coerceAtLeast(records.size)
        val score = if (total == 0) 0 else correctCount * 100 / total
        if (paperId != null) {
            st.attempts += PaperAttempt(u.id, paperId, bankId, mode, score, correctCount, total, used, st.now())
            st.progress.remove(st.progressKey(u.id, bankId, "exam", paperId))
        }
        buildJsonObject { put("ok", true); put("score", score); put("correctCount", correctCount); put("totalCount", total) }
    }
    get("answer-records/latest") { c ->
        val bankId = c.q("bankId")
        val latest = st.userAnswers(c.me.id, bankId).groupBy { it.questionId }.values.map { rs -> rs.maxBy { it.atMs } }
        buildJsonObject {
            put("items", JsonArray(latest.map { r ->
                buildJsonObject { put("questionId", r.questionId); put("correct", r.correct); put("userAnswer", r.userAnswer); put("answeredAt", st.iso(r.atMs)) }
            }))
        }
    }
    get("answer-records/answered-ids") { c ->
        val ids = st.userAnswers(c.me.id, c.q("bankId")).map { it.questionId }.distinct()
        buildJsonObject { put("items", JsonArray(ids.map(::JsonPrimitive))) }
    }
    get("answer-records/stats") { c ->
        val bankId = c.q("bankId").ifBlank { c.q("subjectId") }.ifBlank { null }
        st.stats(c.me, bankId, c.q("range").ifBlank { "week" })
    }
    post("answer-records/coach") { c ->
        requireVip(c.me, "学习点评")
        val bankId = c.str("bankId") ?: c.str("subjectId")
        val stats = st.stats(c.me, bankId, c.str("range") ?: "week")
        val head = stats["headline"].asObj()
        val weak = (stats["weak"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        val total = head.i("totalQuestions") ?: 0
        buildJsonObject {
            put("summary", if (total == 0) "本周期还没有做题记录，先从章节练习开始吧。" else "本周期共做题 $total 道，正确率 ${head["accuracy"]}%。")
            put("nextFocus", weak.firstOrNull()?.s("name") ?: "按章节顺序继续练习")
            put("tips", JsonArray(listOfNotNull(
                "每天完成每日目标，保持连续打卡。",
                if (weak.isNotEmpty()) "先复习正确率最低的章节：${weak.first().s("name")}。" else null,
                "错题本里的题隔天再做一遍。",
            ).map(::JsonPrimitive)))
            put("source", "stub")
        }
    }
    post("answer-records/events") { c ->
        st.analyticsEvents += JsonObject(c.body + mapOf("userId" to JsonPrimitive(c.me.id), "at" to JsonPrimitive(st.iso(st.now()))))
        ok()
    }

    get("papers/{paperId}") { c ->
        val p = st.papers[c.param("paperId")] ?: throw StubError(404, "试卷不存在")
        st.readableBank(p.bankId, c.me)
        if (st.paperLocked(p, c.me)) throw StubError(403, "购买科目后可练习该试卷", "SUBJECT_LOCKED")
        val qs = p.questionIds.mapNotNull { st.questions[it] }
        JsonObject(st.paperJson(p, c.me) + mapOf(
            "questions" to JsonArray(qs.map(st::questionJson)),
            "paperQuestions" to JsonArray(qs.mapIndexed { i, q -> buildJsonObject { put("order", i + 1); put("question", st.questionJson(q)) } }),
        ))
    }

    get("wrong-questions") { c ->
        val (bankId, from) = st.wrongQuery(c)
        val rows = st.wrongRows(c.me.id, bankId, from)
        val limit = c.qInt("limit", 100).coerceIn(1, 500)
        if (c.q("practice") == "1") {
            JsonArray(rows.take(limit).map { st.questionJson(it.first) })
        } else {
            val page = c.qInt("page", 1).coerceAtLeast(1)
            buildJsonObject {
                put("items", JsonArray(rows.drop((page - 1) * limit).take(limit).map { (q, n, at) ->
                    buildJsonObject { put("questionId", q.id); put("wrongCount", n); put("lastWrongAt", st.iso(at)); put("question", st.questionJson(q)) }
                }))
                put("total", rows.size)
            }
        }
    }
    delete("wrong-questions/{qid}") { c ->
        st.wrongCleared.getOrPut(c.me.id) { HashMap() }[c.param("qid")] = st.now()
        ok()
    }

    get("favorites") { c ->
        val bankId = c.q("bankId")
        val limit = c.qInt("limit", 100).coerceIn(1, 500)
        val page = c.qInt("page", 1).coerceAtLeast(1)
        val rows = st.favorites[c.me.id].orEmpty().entries.sortedByDescending { it.value }
            .mapNotNull { st.questions[it.key] }.filter { bankId.isBlank() || it.bankId == bankId }
        buildJsonObject {
            put("items", JsonArray(rows.drop((page - 1) * limit).take(limit).map { q ->
                buildJsonObject { put("questionId", q.id); put("question", st.questionJson(q)) }
            }))
            put("total", rows.size)
        }
    }
    post("favorites") { c ->
        val qid = c.required("questionId", "题目")
        val q = st.questions[qid] ?: throw StubError(404, "题目不存在")
        st.readableBank(q.bankId, c.me)
        st.favorites.getOrPut(c.me.id) { LinkedHashMap() }.putIfAbsent(qid, st.now())
        ok()
    }
    delete("favorites/{qid}") { c ->
        st.favorites[c.me.id]?.remove(c.param("qid"))
        ok()
    }

    post("question-reports") { c ->
        val qid = c.required("questionId", "题目")
        if (st.questions[qid] == null) throw StubError(404, "题目不存在")
        val id = st.newId()
        st.questionReports += buildJsonObject {
            put("id", id); put("userId", c.me.id); put("questionId", qid); put("kind", c.str("kind") ?: "OTHER")
            put("content", c.str("content").orEmpty()); put("createdAt", st.iso(st.now()))
        }
        buildJsonObject { put("id", id) }
    }
    post("questions/{qid}/ai-judge") { c ->
        val q = st.questions[c.param("qid")] ?: throw StubError(404, "题目不存在")
        st.readableBank(q.bankId, c.me)
        requireVip(c.me, "AI 评分")
        val answer = c.str("userAnswer").orEmpty()
        val correct = judgeShort(q.answer, answer)
        buildJsonObject {
            put("correct", correct)
            put("comment", if (correct) "要点基本覆盖，回答正确。" else "与参考答案要点差距较大，参考答案：${q.answer}")
        }
    }

    get("banks/{bankId}/practice-progress") { c ->
        val bankId = c.param("bankId")
        st.readableBank(bankId, c.me)
        val saved = st.progress[st.progressKey(c.me.id, bankId, c.q("mode"), c.q("scopeId"))]
        if (saved == null || saved.b("restart") == true) JsonObject(emptyMap())
        else JsonObject(saved.filterKeys { it in setOf("lastQuestionId", "lastIndex", "remainingSeconds", "answers", "sheetIds") })
    }
    put("banks/{bankId}/practice-progress") { c ->
        val bankId = c.param("bankId")
        st.readableBank(bankId, c.me)
        val mode = c.required("mode", "模式")
        val key = st.progressKey(c.me.id, bankId, mode, c.str("scopeId").orEmpty())
        st.progress[key] = if (c.bool("restart") == true) buildJsonObject { put("restart", true) } else c.body
        ok()
    }
}
