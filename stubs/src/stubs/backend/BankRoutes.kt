// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: official and DIY banks, papers, questions and their order, trial visits,
// user papers, and the AI optimize / AI import stand-ins (behind the server's VIP check).
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** DIY banks allowed per VIP level (the app's quota message: 1 / 3 / 10). */
internal fun bankQuota(level: String): Int = when (level) { "SVIP" -> 10; "VIP" -> 3; else -> 1 }

internal fun requireVip(user: User, what: String) {
    if (user.vipLevel != "VIP" && user.vipLevel != "SVIP") throw StubError(403, "${what}为会员功能，开通 VIP 后可用", "VIP_REQUIRED")
}

/** A bank the user may read: any official bank, or a DIY bank of their own. */
internal fun StubState.readableBank(id: String, user: User): Bank {
    val b = banks[id]?.takeIf { !it.isDiy || it.ownerUserId == user.id } ?: throw StubError(404, "题库不存在")
    return b
}

/** A bank the user may change: only their own DIY bank. */
internal fun StubState.ownBank(id: String, user: User): Bank {
    val b = readableBank(id, user)
    if (!b.isDiy) throw StubError(403, "官方题库不可修改")
    if (b.archived) throw StubError(404, "题库已删除")
    return b
}

private fun StubState.ownPaper(bank: Bank, paperId: String): Paper =
    papers[paperId]?.takeIf { it.bankId == bank.id } ?: throw StubError(404, "试卷不存在")

private fun StubState.ownQuestion(bank: Bank, qid: String): Question =
    questions[qid]?.takeIf { it.bankId == bank.id } ?: throw StubError(404, "题目不存在")

private val TYPES = setOf("SINGLE", "MULTIPLE", "JUDGE", "FILL", "SHORT")

private fun Call.answerText(): String = when (val a = body["answer"]) {
    is JsonArray -> a.joinToString("") { (it as? JsonPrimitive)?.content.orEmpty() }
    is JsonPrimitive -> a.content
    else -> ""
}

private fun StubState.applyQuestion(q: Question, c: Call) {
    val type = (c.str("type") ?: q.type).uppercase()
    if (type !in TYPES) throw StubError(400, "题型不支持：$type")
    val text = (c.str("text") ?: c.str("stem"))?.trim().orEmpty()
    if (text.isEmpty()) throw StubError(400, "题干不能为空")
    q.type = type
    q.text = text
    if (c.body.containsKey("options")) q.options = c.strings("options")
    if (c.body.containsKey("answer")) q.answer = c.answerText()
    if (c.body.containsKey("analysis")) q.analysis = c.str("analysis")?.takeIf { it.isNotBlank() }
    if (c.bool("aiOptimized") == true) q.aiOptimized = true
}

private fun paperType(c: Call): String = (c.str("type") ?: "MOCK").uppercase()

/** The stand-in parse: every non-blank text line of the file becomes a short-answer question. */
private fun StubState.runImport(task: AiTask) {
    val bank = banks[task.bankId]
    if (bank == null || bank.archived) { task.status = "FAILED"; task.error = "题库不存在"; return }
    if (task.lines.isEmpty()) { task.status = "FAILED"; task.error = "文件中没有可识别的文字"; return }
    val paper = Paper(newId(), bank.id, task.fileName.substringBeforeLast('.').ifBlank { "导入试卷" }, "CUSTOM")
    paper.sortOrder = bankPapers(bank.id).size
    task.lines.forEach { line ->
        val q = Question(newId(), bank.id).apply { type = "SHORT"; text = line; createdAtMs = now() }
        questions[q.id] = q
        paper.questionIds += q.id
    }
    papers[paper.id] = paper
    task.status = "IMPORTED"; task.error = null; task.paperCount = 1; task.questionCount = task.lines.size
}

private fun taskJson(t: AiTask): JsonObject = buildJsonObject {
    put("id", t.id); put("bankId", t.bankId); put("fileName", t.fileName); put("status", t.status)
    put("paperCount", t.paperCount); put("questionCount", t.questionCount); put("error", t.error)
}

internal fun Router.bankRoutes(st: StubState) {
    get("banks") { c ->
        val u = c.me
        val subjectIds = LinkedHashSet<String>()
        subjectIds += st.memberships[u.id].orEmpty()
        subjectIds += st.trials[u.id].orEmpty()
        val official = subjectIds.mapNotNull { sid -> st.subjects[sid]?.bankId?.let { st.banks[it] } }
        val diy = st.banks.values.filter { it.ownerUserId == u.id && !it.archived }
        JsonArray((official + diy).map { st.bankJson(it, u) })
    }
    get("banks/{bankId}") { c -> st.bankJson(st.readableBank(c.param("bankId"), c.me), c.me) }
    post("banks") { c ->
        val u = c.me
        val name = c.required("name", "题库名称")
        val count = st.banks.values.count { it.ownerUserId == u.id && !it.archived }
        if (count >= bankQuota(u.vipLevel)) throw StubError(403, "题库数量已达上限，开通会员可扩容", "TOOL_SUB_REQUIRED")
        val b = Bank(st.newId(), name).apply { description = c.str("description")?.trim(); ownerUserId = u.id }
        st.banks[b.id] = b
        st.bankJson(b, u)
    }
    put("banks/{bankId}") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        b.name = c.required("name", "题库名称")
        c.str("description")?.let { b.description = it.trim() }
        st.bankJson(b, c.me)
    }
    delete("banks/{bankId}") { c ->
        st.ownBank(c.param("bankId"), c.me).archived = true
        ok()
    }
    post("subjects/{subjectId}/trial-visit") { c ->
        val s = st.subjectOr404(c.param("subjectId"))
        st.trials.getOrPut(c.me.id) { linkedSetOf() } += s.id
        ok()
    }
    delete("subjects/{subjectId}/trial-visit") { c ->
        val s = st.subjectOr404(c.param("subjectId"))
        st.trials[c.me.id]?.remove(s.id)
        ok()
    }

    post("banks/{bankId}/papers") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val p = Paper(st.newId(), b.id, c.required("name", "试卷名称"), paperType(c))
        p.durationMinutes = c.int("durationMinutes")?.takeIf { it > 0 }
        p.totalScore = c.int("totalScore") ?: 100
        p.sortOrder = st.bankPapers(b.id).count { it.type == p.type }
        st.papers[p.id] = p
        st.paperJson(p, c.me)
    }
    put("banks/{bankId}/papers/{paperId}") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val p = st.ownPaper(b, c.param("paperId"))
        p.name = c.required("name", "试卷名称")
        p.type = paperType(c)
        c.int("totalScore")?.let { p.totalScore = it }
        if (c.body.containsKey("durationMinutes")) p.durationMinutes = c.int("durationMinutes")?.takeIf { it > 0 }
        st.paperJson(p, c.me)
    }
    delete("banks/{bankId}/papers/{paperId}") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        st.papers.remove(st.ownPaper(b, c.param("paperId")).id)
        ok()
    }
    put("banks/{bankId}/papers-reorder") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        c.strings("paperIds").forEachIndexed { i, id -> st.papers[id]?.takeIf { it.bankId == b.id }?.sortOrder = i }
        ok()
    }
    put("banks/{bankId}/papers/{paperId}/questions-reorder") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val p = st.ownPaper(b, c.param("paperId"))
        val wanted = c.strings("questionIds").filter { it in p.questionIds }.distinct()
        val rest = p.questionIds.filter { it !in wanted }
        p.questionIds.clear(); p.questionIds += wanted + rest
        ok()
    }

    /** paperId: that paper's questions in order; chapterId: that chapter paper's; page: pages of 500. */
    get("banks/{bankId}/questions") { c ->
        val b = st.readableBank(c.param("bankId"), c.me)
        val scopeId = c.q("paperId").ifBlank { c.q("chapterId") }
        val list = if (scopeId.isNotBlank()) {
            val p = st.papers[scopeId]?.takeIf { it.bankId == b.id } ?: throw StubError(404, "章节或试卷不存在")
            if (st.paperLocked(p, c.me)) throw StubError(403, "购买科目后可练习该内容", "SUBJECT_LOCKED")
            p.questionIds.mapNotNull { st.questions[it] }
        } else st.bankQuestions(b.id)
        val page = c.query["page"]?.toIntOrNull()
        val slice = if (page == null) list else list.drop((page - 1).coerceAtLeast(0) * 500).take(500)
        JsonArray(slice.map(st::questionJson))
    }
    post("banks/{bankId}/questions") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val q = Question(st.newId(), b.id).apply { createdAtMs = st.now() }
        st.applyQuestion(q, c)
        c.str("paperId")?.takeIf { it.isNotBlank() }?.let { st.ownPaper(b, it).questionIds += q.id }
        st.questions[q.id] = q
        st.questionJson(q)
    }
    put("banks/{bankId}/questions/{qid}") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val q = st.ownQuestion(b, c.param("qid"))
        st.applyQuestion(q, c)
        q.version++
        st.questionJson(q)
    }
    delete("banks/{bankId}/questions/{qid}") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        val q = st.ownQuestion(b, c.param("qid"))
        st.questions.remove(q.id)
        st.bankPapers(b.id).forEach { it.questionIds.remove(q.id) }
        ok()
    }

    post("banks/{bankId}/questions/{qid}/ai-optimize") { c ->
        val b = st.readableBank(c.param("bankId"), c.me)
        val q = st.ownQuestion(b, c.param("qid"))
        requireVip(c.me, "AI 优化")
        buildJsonObject {
            put("ok", true)
            put("proposal", buildJsonObject {
                put("stem", q.text.trim().replace(Regex("\\s+"), " "))
                put("options", JsonArray(q.options.map { JsonPrimitive(it.trim()) }))
                put("answer", q.answer)
                put("analysis", q.analysis?.takeIf { it.isNotBlank() } ?: "参考答案：${q.answer}。")
                put("difficulty", q.difficulty ?: "中")
                put("tags", JsonArray(listOf(JsonPrimitive(q.type))))
                put("notes", "已整理题干空白并补全解析。")
            })
        }
    }
    post("banks/{bankId}/import/ai-parse") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        requireVip(c.me, "AI 导入")
        val file = c.file("file")
        val task = AiTask(st.newId(), c.me.id, b.id, file.fileName.ifBlank { "upload" })
        task.lines = String(file.bytes, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.contains('\u0000') }.take(500)
        st.aiTasks[task.id] = task
        st.runImport(task)
        taskJson(task)
    }
    get("banks/import-ai/tasks") { c ->
        val bankId = c.q("bankId")
        JsonArray(st.aiTasks.values.filter { it.userId == c.me.id && (bankId.isBlank() || it.bankId == bankId) }
            .sortedByDescending { it.createdAtMs }.map(::taskJson))
    }
    get("banks/import-ai/tasks/{taskId}") { c ->
        taskJson(st.aiTasks[c.param("taskId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "任务不存在"))
    }
    post("banks/import-ai/tasks/{taskId}/retry") { c ->
        val t = st.aiTasks[c.param("taskId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "任务不存在")
        requireVip(c.me, "AI 导入")
        if (t.status != "IMPORTED") st.runImport(t)
        taskJson(t)
    }
    delete("banks/import-ai/tasks/{taskId}") { c ->
        st.aiTasks[c.param("taskId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "任务不存在")
        st.aiTasks.remove(c.param("taskId"))
        ok()
    }
    /** Raw import: {papers:[{name, type, durationMinutes?, questions:[{type, text, options, answer, analysis}]}]}. */
    post("banks/{bankId}/import") { c ->
        val b = st.ownBank(c.param("bankId"), c.me)
        var paperCount = 0
        var questionCount = 0
        (c.body["papers"] as? JsonArray)?.forEach { pe ->
            val po = pe.jsonObject
            val p = Paper(st.newId(), b.id, po.s("name") ?: "导入试卷", (po.s("type") ?: "CUSTOM").uppercase())
            p.durationMinutes = po.i("durationMinutes")
            p.sortOrder = st.bankPapers(b.id).size
            (po["questions"] as? JsonArray)?.forEach { qe ->
                val sub = Call("POST", "", emptyMap(), emptyMap(), emptyMap(), qe.toString().toByteArray())
                val q = Question(st.newId(), b.id).apply { createdAtMs = st.now() }
                st.applyQuestion(q, sub)
                st.questions[q.id] = q
                p.questionIds += q.id
                questionCount++
            }
            st.papers[p.id] = p
            paperCount++
        }
        buildJsonObject { put("ok", true); put("paperCount", paperCount); put("questionCount", questionCount) }
    }

    get("user-papers") { c ->
        val bankId = c.q("bankId")
        JsonArray(st.userPapers.values.filter { it.userId == c.me.id && (bankId.isBlank() || it.bankId == bankId) }.map { up ->
            buildJsonObject {
                put("id", up.id); put("name", up.name); put("questionCount", up.questionIds.size)
                put("createdAt", st.iso(up.createdAtMs)); put("updatedAt", st.iso(up.createdAtMs))
            }
        })
    }
    post("user-papers") { c ->
        val b = st.readableBank(c.required("bankId", "题库"), c.me)
        val ids = c.strings("questionIds").filter { st.questions[it]?.bankId == b.id }
        if (ids.isEmpty()) throw StubError(400, "请至少选择一道题")
        val up = UserPaper(st.newId(), c.me.id, b.id, c.required("name", "试卷名称"), ids, st.now())
        st.userPapers[up.id] = up
        buildJsonObject { put("id", up.id); put("name", up.name); put("questionCount", ids.size); put("createdAt", st.iso(up.createdAtMs)) }
    }
    get("user-papers/{paperId}/questions") { c ->
        val up = st.userPapers[c.param("paperId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "试卷不存在")
        buildJsonObject {
            put("id", up.id); put("name", up.name); put("bankId", up.bankId)
            put("questions", JsonArray(up.questionIds.mapNotNull { st.questions[it] }.map(st::questionJson)))
        }
    }
    delete("user-papers/{paperId}") { c ->
        st.userPapers[c.param("paperId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "试卷不存在")
        st.userPapers.remove(c.param("paperId"))
        ok()
    }
}
