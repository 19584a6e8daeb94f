// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: the in-memory state, seeded from stubs/seed.json, and the JSON shapes the
// app's DTOs (src/main/java/cn/drarozo/paopao/data) decode. Tests may read and change this state
// directly, e.g. `backend.state.userByName("alice")!!.vipLevel = "VIP"`; nothing in the served API
// ever raises VIP or pays an order.
package stubs.backend

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class User(val id: String, var username: String) {
    var passwordHash: String? = null
    var realName: String? = null
    var phone: String? = null
    var avatarUrl: String? = null
    var role: String = "USER"
    val managedSubjects: MutableList<String> = mutableListOf()
    /** WeChat platform ("android", ...) -> openid. */
    val wechat: MutableMap<String, String> = mutableMapOf()
    var alipayId: String? = null
    var qqOpenId: String? = null
    /** "NONE" | "VIP" | "SVIP": only a test changes it. */
    var vipLevel: String = "NONE"
    var vipStartAt: String? = null
    var vipEndAt: String? = null
    var svipEndAt: String? = null
    var makeupCards: Int = 0
    var settings: JsonObject = JsonObject(emptyMap())
}

class Subject(val json: JsonObject) {
    val id: String get() = json.s("id")!!
    val name: String get() = json.s("name").orEmpty()
    val bankId: String? get() = json.s("contentBankId")
    val examId: String? get() = json.s("examId")
    val isFree: Boolean get() = json.strings("tags").any { it.contains("体验") || it.contains("免费") }
}

class Bank(val id: String, var name: String) {
    var description: String? = null
    var subjectId: String? = null
    var ownerUserId: String? = null
    var archived = false
    val isDiy: Boolean get() = ownerUserId != null
}

class Paper(val id: String, val bankId: String, var name: String, var type: String) {
    var durationMinutes: Int? = null
    var totalScore: Int = 100
    var sortOrder: Int = 0
    var locked = false
    val questionIds: MutableList<String> = mutableListOf()
}

class Question(val id: String, val bankId: String) {
    var type = "SINGLE"
    var text = ""
    var options: List<String> = emptyList()
    var answer = ""
    var analysis: String? = null
    var difficulty: String? = null
    var version = 1
    var aiOptimized = false
    var createdAtMs = 0L
}

class AnswerRecord(
    val id: String, val userId: String, val bankId: String, val questionId: String,
    val userAnswer: String, val correct: Boolean, val mode: String, val usedSeconds: Int,
    val atMs: Long, val paperId: String?,
)

class PaperAttempt(
    val userId: String, val paperId: String, val bankId: String, val mode: String,
    val score: Int, val correctCount: Int, val totalCount: Int, val usedSeconds: Int, val atMs: Long,
)

class Order(
    val id: String, val userId: String, val plan: String, val planName: String, val channel: String,
    val productType: String, val subjectId: String, val subjectName: String?, val amountCents: Int,
    val createdAtMs: Long, var expiresAtMs: Long,
) {
    /** PENDING until it expires or a test closes it; never PAID here. */
    var status = "PENDING"
}

class SyncEvent(val seq: Long, val userId: String, val deviceId: String, val envelope: JsonObject)

class AiTask(val id: String, val userId: String, val bankId: String, val fileName: String) {
    var status = "PARSING"
    var paperCount = 0
    var questionCount = 0
    var error: String? = null
    var lines: List<String> = emptyList()
    val createdAtMs = System.currentTimeMillis()
}

class UserPaper(val id: String, val userId: String, val bankId: String, var name: String, val questionIds: List<String>, val createdAtMs: Long)

class Ticket(val provider: String, val identity: String, val platform: String?, val atMs: Long)

class StubState(seed: JsonObject) {
    /** The clock every time rule reads; a test may move it. */
    @Volatile var now: () -> Long = System::currentTimeMillis
    var zone: ZoneId = ZoneId.systemDefault()

    val thirdParty: JsonObject = seed["thirdParty"]?.jsonObject ?: JsonObject(emptyMap())
    val payPlans: JsonObject = seed["payPlans"]?.jsonObject ?: JsonObject(emptyMap())

    val subjects = LinkedHashMap<String, Subject>()
    val banks = LinkedHashMap<String, Bank>()
    val papers = LinkedHashMap<String, Paper>()
    val questions = LinkedHashMap<String, Question>()
    val messages: List<JsonObject>
    val topics: MutableList<JsonObject>

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val smsCodes = HashMap<String, Pair<String, Long>>()
    /** phone -> the last code sent, kept after use so a test can read it back. */
    val lastSmsCodes = HashMap<String, String>()
    val tickets = HashMap<String, Ticket>()
    val avatars = HashMap<String, Pair<String, ByteArray>>()

    val answers = mutableListOf<AnswerRecord>()
    val attempts = mutableListOf<PaperAttempt>()
    /** userId -> questionId -> time favourited. */
    val favorites = HashMap<String, LinkedHashMap<String, Long>>()
    /** userId -> questionId -> time removed from the wrong book (earlier wrong answers no longer count). */
    val wrongCleared = HashMap<String, HashMap<String, Long>>()
    /** "userId|bankId|mode|scopeId" -> the last progress body stored. */
    val progress = HashMap<String, JsonObject>()
    /** userId -> day -> "DAILY" | "MAKEUP". */
    val checkins = HashMap<String, java.util.TreeMap<LocalDate, String>>()
    /** userId -> subject ids visited as a trial. */
    val trials = HashMap<String, LinkedHashSet<String>>()
    /** userId -> subject ids owned (only a test adds any: orders never become paid). */
    val memberships = HashMap<String, LinkedHashSet<String>>()
    val orders = LinkedHashMap<String, Order>()
    val readMessages = HashMap<String, MutableSet<String>>()
    val unsubscribed = HashMap<String, MutableSet<String>>()
    /** "userId|bankId|yyyy-MM-dd" -> seconds reported by telemetry/study-time. */
    val studySeconds = HashMap<String, Int>()
    val heartbeats = HashMap<String, Long>()
    val feedback = mutableListOf<JsonObject>()
    val questionReports = mutableListOf<JsonObject>()
    val analyticsEvents = mutableListOf<JsonObject>()
    val syncEvents = mutableListOf<SyncEvent>()
    val aiTasks = LinkedHashMap<String, AiTask>()
    val userPapers = LinkedHashMap<String, UserPaper>()

    private val ids = AtomicLong(200_000)
    private val userIds = AtomicLong(0)
    private val syncSeq = AtomicLong(0)
    private val random = SecureRandom()

    init {
        seed["subjects"]?.jsonArray?.forEach { el ->
            val s = Subject(el.jsonObject); subjects[s.id] = s
        }
        seed["banks"]?.jsonArray?.forEach { el ->
            val o = el.jsonObject
            val b = Bank(o.s("id")!!, o.s("name").orEmpty())
            b.description = o.s("description"); b.subjectId = o.s("subjectId")
            banks[b.id] = b
            o["papers"]?.jsonArray?.forEachIndexed { i, pe ->
                val po = pe.jsonObject
                val p = Paper(po.s("id")!!, b.id, po.s("name").orEmpty(), po.s("type") ?: "MOCK")
                p.durationMinutes = po.i("durationMinutes"); p.sortOrder = i
                p.locked = po.b("locked") ?: false
                p.questionIds += po.strings("questionIds")
                papers[p.id] = p
            }
        }
        seed["questions"]?.jsonArray?.forEach { el ->
            val o = el.jsonObject
            val q = Question(o.s("id")!!, o.s("bankId")!!)
            q.type = o.s("type") ?: "SINGLE"; q.text = o.s("text").orEmpty()
            q.options = o.strings("options")
            q.answer = when (val a = o["answer"]) {
                is JsonArray -> a.joinToString("") { it.jsonPrimitive.content }
                is JsonPrimitive -> a.content
                else -> ""
            }
            q.analysis = o.s("analysis"); q.difficulty = o.s("difficulty")
            questions[q.id] = q
        }
        messages = seed["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        topics = seed["community"]?.jsonArray?.map { it.jsonObject }.orEmpty().toMutableList()
    }

    // ---------------------------------------------------------------- ids, time, secrets

    fun newId(): String = ids.incrementAndGet().toString()
    fun newUserId(): String = userIds.incrementAndGet().toString()
    fun nextSyncSeq(): Long = syncSeq.incrementAndGet()
    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun randomDigits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
    fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).toOffsetDateTime().toString()

    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return "pbkdf2$" + b64(salt) + "$" + b64(pbkdf2(password, salt))
    }

    fun checkPassword(user: User, password: String?): Boolean {
        val stored = user.passwordHash ?: return false
        if (password.isNullOrEmpty()) return false
        val parts = stored.split('$')
        if (parts.size != 3) return false
        val salt = Base64.getDecoder().decode(parts[1])
        return java.security.MessageDigest.isEqual(Base64.getDecoder().decode(parts[2]), pbkdf2(password, salt))
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    // ---------------------------------------------------------------- users and sessions

    fun userByName(name: String): User? = users.values.firstOrNull { it.username == name }
    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }
    fun userByLogin(login: String): User? = userByName(login) ?: userByPhone(login)

    fun issueToken(user: User): String = randomHex(24).also { tokens[it] = user.id }

    fun userByToken(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }

    fun session(user: User): JsonObject = buildJsonObject {
        put("token", issueToken(user))
        put("user", userJson(user))
    }

    fun createUser(username: String, password: String?, phone: String? = null, realName: String? = null): User {
        val u = User(newUserId(), username)
        u.passwordHash = password?.let(::hashPassword)
        u.phone = phone; u.realName = realName?.takeIf { it.isNotBlank() }
        users[u.id] = u
        return u
    }

    fun deleteUser(user: User) {
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        answers.removeAll { it.userId == user.id }
        attempts.removeAll { it.userId == user.id }
        favorites.remove(user.id); wrongCleared.remove(user.id); checkins.remove(user.id)
        trials.remove(user.id); memberships.remove(user.id)
        orders.values.removeAll { it.userId == user.id }
        readMessages.remove(user.id); unsubscribed.remove(user.id)
        progress.keys.removeAll { it.startsWith(user.id + "|") }
        syncEvents.removeAll { it.userId == user.id }
        banks.values.filter { it.ownerUserId == user.id }.forEach { it.archived = true }
    }

    fun userJson(u: User): JsonObject = buildJsonObject {
        put("id", u.id)
        put("username", u.username)
        put("realName", u.realName)
        put("phone", u.phone)
        put("avatarUrl", u.avatarUrl)
        put("role", u.role)
        put("managedSubjects", JsonArray(u.managedSubjects.map(::JsonPrimitive)))
        put("hasPassword", u.passwordHash != null)
        put("wxBindings", buildJsonObject { u.wechat.keys.forEach { put(it, true) } })
        put("alipayBound", u.alipayId != null)
        put("qqBound", u.qqOpenId != null)
    }

    /** Stores a fresh code for [phone], writes it to the log and returns it. */
    fun sendSms(phone: String, scene: String): String {
        val code = randomDigits(6)
        smsCodes[phone] = code to now()
        lastSmsCodes[phone] = code
        println("[stub-sms] phone=$phone scene=$scene code=$code")
        return code
    }

    /** Checks and spends the last code sent to [phone] (valid 10 minutes). */
    fun useSms(phone: String?, code: String?) {
        val (stored, at) = smsCodes[phone.orEmpty()] ?: throw StubError(400, "请先获取验证码")
        if (now() - at > 10 * 60_000) throw StubError(400, "验证码已过期，请重新获取")
        if (stored != code?.trim()) throw StubError(400, "验证码错误")
        smsCodes.remove(phone)
    }

    // ---------------------------------------------------------------- catalog

    fun bankQuestions(bankId: String): List<Question> = questions.values.filter { it.bankId == bankId }

    fun bankPapers(bankId: String): List<Paper> = papers.values.filter { it.bankId == bankId }.sortedBy { it.sortOrder }

    fun subjectOfBank(bankId: String): Subject? = subjects.values.firstOrNull { it.bankId == bankId }

    fun owns(user: User?, subjectId: String?): Boolean =
        user != null && subjectId != null && memberships[user.id]?.contains(subjectId) == true

    fun subjectJson(s: Subject): JsonObject {
        val qs = s.bankId?.let { bankQuestions(it).size } ?: 0
        val ps = s.bankId?.let { bankPapers(it).size } ?: 0
        val days = s.json.s("examDate")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            ?.let { java.time.temporal.ChronoUnit.DAYS.between(today(), it).toInt() }
        return JsonObject(s.json.filterKeys { it != "prices" } + mapOf(
            "questionCount" to JsonPrimitive(qs),
            "_count" to buildJsonObject { put("questions", qs); put("papers", ps) },
        ) + (if (days != null) mapOf("daysUntilExam" to JsonPrimitive(days)) else emptyMap()))
    }

    fun bankJson(b: Bank, user: User?): JsonObject = buildJsonObject {
        put("id", b.id)
        put("name", b.name)
        put("description", b.description)
        put("archived", b.archived)
        if (b.isDiy) {
            put("kind", "diy"); put("readOnly", false); put("trial", false)
            put("ownerUserId", b.ownerUserId)
        } else {
            val s = b.subjectId?.let { subjects[it] }
            put("kind", "official"); put("readOnly", true)
            put("trial", !owns(user, b.subjectId))
            put("subjectId", b.subjectId)
            put("examDate", s?.json?.s("examDate")); put("examId", s?.examId); put("examName", s?.json?.s("examName"))
            put("heroImageUrl", s?.json?.s("heroImageUrl")); put("listImageUrl", s?.json?.s("listImageUrl"))
            put("bookCoverUrl", s?.json?.s("bookCoverUrl"))
        }
    }

    fun questionJson(q: Question): JsonObject = buildJsonObject {
        put("id", q.id)
        put("uid", q.id)
        put("bankId", q.bankId)
        put("type", q.type)
        put("text", q.text)
        put("stem", q.text)
        put("version", q.version)
        put("options", JsonArray(q.options.map(::JsonPrimitive)))
        put("answer", q.answer)
        put("analysis", q.analysis)
        put("difficulty", q.difficulty)
    }

    fun progressKey(userId: String, bankId: String, mode: String, scopeId: String) = "$userId|$bankId|$mode|$scopeId"

    fun paperLocked(p: Paper, user: User?): Boolean {
        if (!p.locked) return false
        val bank = banks[p.bankId] ?: return false
        return !owns(user, bank.subjectId)
    }

    fun paperJson(p: Paper, user: User?): JsonObject = buildJsonObject {
        put("id", p.id)
        put("bankId", p.bankId)
        put("name", p.name)
        put("type", p.type)
        put("durationMinutes", p.durationMinutes)
        put("totalScore", p.totalScore)
        put("questionCount", p.questionIds.size)
        put("sortOrder", p.sortOrder)
        put("locked", paperLocked(p, user))
        if (user != null) {
            val last = attempts.lastOrNull { it.userId == user.id && it.paperId == p.id }
            put("attempted", last != null)
            put("lastScore", last?.score)
            val paperProgress = progress[progressKey(user.id, p.bankId, "paper", p.id)]
            val examProgress = progress[progressKey(user.id, p.bankId, "exam", p.id)]
            put("practiceIndex", paperProgress?.i("lastIndex"))
            put("answeredCount", (paperProgress?.get("answers") as? JsonObject)?.size)
            put("practiceRestarted", paperProgress?.b("restart") == true)
            put("examInProgress", examProgress != null && examProgress.b("restart") != true)
        }
    }

    // ---------------------------------------------------------------- answers derived

    fun userAnswers(userId: String, bankId: String? = null): List<AnswerRecord> =
        answers.filter { it.userId == userId && (bankId == null || it.bankId == bankId) }

    /** Questions answered wrong since they were last removed from the wrong book, newest first. */
    fun wrongRows(userId: String, bankId: String, from: String?): List<Triple<Question, Int, Long>> {
        val cleared = wrongCleared[userId].orEmpty()
        return userAnswers(userId, bankId)
            .filter { !it.correct && it.atMs > (cleared[it.questionId] ?: Long.MIN_VALUE) && modeMatches(it.mode, from) }
            .groupBy { it.questionId }
            .mapNotNull { (qid, rs) -> questions[qid]?.let { Triple(it, rs.size, rs.maxOf { r -> r.atMs }) } }
            .sortedByDescending { it.third }
    }

    private fun modeMatches(mode: String, from: String?): Boolean {
        if (from.isNullOrBlank()) return true
        if (from.equals("paper", true)) return mode.uppercase() in setOf("PAPER", "MOCK", "REAL", "EXAM")
        return mode.equals(from, true)
    }

    fun todayAnswered(userId: String): Int {
        val today = today()
        return answers.count { it.userId == userId && dayOf(it.atMs) == today }
    }

    fun dailyGoal(user: User): Int =
        (user.settings["dailyGoal"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..500 } ?: 20

    fun streak(userId: String): Int {
        val days = checkins[userId] ?: return 0
        var d = today()
        if (d !in days) d = d.minusDays(1)
        var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    private fun secondsOn(userId: String, bankId: String?, day: LocalDate, records: List<AnswerRecord>): Int {
        val answered = records.filter { dayOf(it.atMs) == day }.sumOf { it.usedSeconds }
        val reported = studySeconds.entries.filter { (k, _) ->
            val p = k.split('|'); p[0] == userId && (bankId == null || p[1] == bankId) && p[2] == day.toString()
        }.sumOf { it.value }
        return maxOf(answered, reported)
    }

    /** The stats object: headline, progress, heat, trend, modes, mastery and weak items. */
    fun stats(user: User, bankId: String?, range: String): JsonObject {
        val all = userAnswers(user.id, bankId)
        val today = today()
        val days = when (range.lowercase()) {
            "day", "today" -> 1; "week" -> 7; "month" -> 30; "quarter" -> 90; "year" -> 365
            "all" -> all.minOfOrNull { dayOf(it.atMs) }?.let { java.time.temporal.ChronoUnit.DAYS.between(it, today).toInt() + 1 }?.coerceIn(1, 365) ?: 7
            else -> 7
        }
        val from = today.minusDays((days - 1).toLong())
        val inRange = all.filter { !dayOf(it.atMs).isBefore(from) }
        val prevFrom = from.minusDays(days.toLong())
        val prev = all.filter { val d = dayOf(it.atMs); !d.isBefore(prevFrom) && d.isBefore(from) }
        fun acc(rs: List<AnswerRecord>): Double = if (rs.isEmpty()) 0.0 else Math.round(rs.count { it.correct } * 1000.0 / rs.size) / 10.0
        val dayList = (0 until days).map { from.plusDays(it.toLong()) }
        val heat = dayList.map { d ->
            val rs = all.filter { dayOf(it.atMs) == d }
            buildJsonObject {
                put("date", d.toString()); put("total", rs.size); put("correct", rs.count { it.correct })
                put("seconds", secondsOn(user.id, bankId, d, all))
            }
        }
        val rangeSeconds = heat.sumOf { it.i("seconds") ?: 0 }
        val allDays = all.map { dayOf(it.atMs) }.toSet()
        val totalSeconds = allDays.sumOf { secondsOn(user.id, bankId, it, all) } +
            studySeconds.entries.filter { (k, _) -> val p = k.split('|'); p[0] == user.id && (bankId == null || p[1] == bankId) && LocalDate.parse(p[2]) !in allDays }.sumOf { it.value }
        val todaySeconds = secondsOn(user.id, bankId, today, all)
        val distinctDone = all.map { it.questionId }.toSet().size
        val todayRecords = all.filter { dayOf(it.atMs) == today }
        return buildJsonObject {
            put("range", range)
            put("headline", buildJsonObject {
                put("streakDays", streak(user.id))
                put("totalQuestions", inRange.size)
                put("totalSeconds", rangeSeconds)
                put("todaySeconds", todaySeconds)
                put("accuracy", acc(inRange))
                put("accuracyDelta", if (prev.isEmpty() || inRange.isEmpty()) null else Math.round((acc(inRange) - acc(prev)) * 10) / 10.0)
            })
            put("progress", buildJsonObject {
                put("lifetimeTotal", if (bankId == null) all.size else distinctDone)
                put("lifetimeAccuracy", acc(all))
                put("totalSeconds", totalSeconds)
                put("todaySeconds", todaySeconds)
                put("todayTotal", todayRecords.size)
                put("doneCount", distinctDone)
                if (bankId != null) put("subjectTotal", bankQuestions(bankId).size)
            })
            put("heat", JsonArray(heat))
            put("trend", JsonArray(heat))
            put("modes", buildJsonArray {
                inRange.groupBy { it.mode.uppercase() }.forEach { (mode, rs) ->
                    add(buildJsonObject { put("mode", mode); put("total", rs.size); put("correct", rs.count { it.correct }); put("accuracy", acc(rs)) })
                }
            })
            val chapters = if (bankId == null) emptyList() else bankPapers(bankId).filter { it.type.equals("CHAPTER", true) }
            val mastery = chapters.map { p ->
                val rs = all.filter { it.questionId in p.questionIds }
                Triple(p, rs, acc(rs))
            }
            put("mastery", JsonArray(mastery.map { (p, rs, a) ->
                buildJsonObject {
                    put("key", p.id); put("name", p.name); put("total", rs.size); put("accuracy", a)
                    put("avgSeconds", if (rs.isEmpty()) 0 else rs.sumOf { it.usedSeconds } / rs.size)
                    put("insufficient", rs.size < 5)
                }
            }))
            put("weak", JsonArray(mastery.filter { it.second.isNotEmpty() }.sortedBy { it.third }.take(3).map { (p, rs, a) ->
                buildJsonObject { put("key", p.id); put("name", p.name); put("total", rs.size); put("wrong", rs.count { !it.correct }); put("accuracy", a) }
            }))
        }
    }

    // ---------------------------------------------------------------- orders

    fun closeIfExpired(o: Order) {
        if (o.status == "PENDING" && now() >= o.expiresAtMs) o.status = "CLOSED"
    }

    fun orderItemJson(o: Order): JsonObject {
        closeIfExpired(o)
        return buildJsonObject {
            put("id", o.id); put("orderId", o.id); put("channel", o.channel); put("productType", o.productType)
            put("subjectId", o.subjectId); put("subjectName", o.subjectName); put("planName", o.planName)
            put("amountCents", o.amountCents); put("status", o.status); put("createdAt", iso(o.createdAtMs))
            put("paidAt", null as String?)
        }
    }

    /** Pay parameters as a pay service would sign them; the stand-in signs nothing for real. */
    fun payOrderJson(o: Order, reused: Boolean): JsonObject {
        closeIfExpired(o)
        val wx = thirdParty["wechat"]?.jsonObject
        return buildJsonObject {
            put("orderId", o.id); put("outTradeNo", "PP" + o.id); put("amountCents", o.amountCents)
            put("status", o.status); put("expiresAt", iso(o.expiresAtMs)); put("reused", reused)
            if (o.status == "PENDING") when (o.channel) {
                "ALIPAY_APP" -> put("orderStr", "app_id=${thirdParty["alipay"]?.jsonObject?.s("appid").orEmpty()}&method=alipay.trade.app.pay&out_trade_no=PP${o.id}&total_amount=${"%.2f".format(o.amountCents / 100.0)}&sign=stub")
                "WECHAT_APP" -> put("wxApp", buildJsonObject {
                    put("appId", wx?.s("appid").orEmpty()); put("partnerId", "1900000109")
                    put("prepayId", "wx" + o.id + randomHex(6)); put("package", "Sign=WXPay"); put("packageValue", "Sign=WXPay")
                    put("nonceStr", randomHex(8)); put("timeStamp", (now() / 1000).toString()); put("sign", "stub")
                })
                else -> put("payUrl", "/pay/stub/${o.id}")
            }
        }
    }
}

// ---------------------------------------------------------------- small JSON readers

internal fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }
internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** The seed: a file named by `paopao.stub.seed`, else `stubs/seed.json` on the class path, else in the working folder. */
fun loadSeed(path: String? = System.getProperty("paopao.stub.seed")): JsonObject {
    val text = path?.let { File(it).readText() }
        ?: StubState::class.java.classLoader.getResource("stubs/seed.json")?.readText()
        ?: listOf(File("stubs/seed.json"), File("seed.json")).firstOrNull { it.isFile }?.readText()
        ?: error("seed.json not found (set -Dpaopao.stub.seed=PATH)")
    return stubJson.parseToJsonElement(text).jsonObject
}

internal fun JsonElement?.asObj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
