/*
 * Grades practice answers and converts them to and from text. It also turns HTML article bodies
 * into plain text or into a list of heading and paragraph blocks. Every method that takes a
 * question type first passes it through normalizeType, so all aliases of a type take the same
 * branch. A user's answer arrives as three values: a set of selected option indexes, a fill text,
 * and a true/false value of 1 or 0. The object keeps no mutable state; its only fields are the
 * regexes used by parseArticleBlocks.
 */
package cn.drarozo.paopao.data

/**
 * 答案规范化 + 判分。答案存储约定：
 *  - 单/多选：选项字母拼接（如 "A" / "ABD"）
 *  - 填空/简答：参考答案文本
 */
object PracticeJudge {
    /** 规范为内部题型码，兼容平台上的中文/英文别名。 */
    fun normalizeType(raw: String): String = when (raw.trim().uppercase()) {
        "SINGLE", "单选" -> "SINGLE"
        "MULTIPLE", "多选" -> "MULTIPLE"
        "JUDGE", "判断" -> "JUDGE"
        "FILL", "填空" -> "FILL"
        "SHORT", "简答" -> "SHORT"
        else -> raw.trim().uppercase()
    }

    /**
     * Unrecognized types fall back to the raw input as given, not to its trimmed, upper-cased
     * form.
     */
    fun typeLabel(raw: String): String = when (normalizeType(raw)) {
        "SINGLE" -> ""
        "MULTIPLE" -> ""
        "JUDGE" -> ""
        "FILL" -> ""
        "SHORT" -> ""
        else -> raw
    }

    /** 选项索引 → 字母：0→A */
    fun letter(idx: Int): String = if (idx in 0..25) ('A' + idx).toString() else ""

    /** 答案字符串 → 大写字母对应的选项索引列表（"ABD" → [0,1,3]）。 */
    fun choiceLetters(answer: String?): List<Int> =
        (answer ?: "")
            .filter { it in 'A'..'Z' }
            .map { it - 'A' }

    /**
     * 是否已作答：选择题看是否有选中项，填空/简答看文本是否非空，判断题看是否已选。
     */
    fun isAnswered(type: String, fill: String, selected: Set<Int>, judge: Int?): Boolean =
        when (normalizeType(type)) {
            "SINGLE", "MULTIPLE" -> selected.isNotEmpty()
            "FILL", "SHORT" -> fill.trim().isNotEmpty()
            "JUDGE" -> judge != null
            else -> false
        }

    /**
     * 判分。返回 true/false(客观题对错)；SHORT 或无参考答案 → null。
     * judgeVal: 用户判断选择 1=对 0=错。
     */
    fun judge(type: String, answer: String?, fill: String, selected: Set<Int>, judgeVal: Int?): Boolean? {
        // The type is normalized once here, so every branch below compares against the internal
        // codes.
        val t = normalizeType(type)
        // A null result means "cannot be graded", which is different from false; callers must
        // handle the two separately.
        if (t == "SHORT") return null
        val ref = answer?.trim().orEmpty()
        // A missing or blank reference answer also yields null. This guarantees that ref is
        // non-empty in every branch below.
        if (ref.isEmpty()) return null
        return when (t) {
            "SINGLE" -> {
                // singleOrNull gives null for an empty selection or for two or more picks, so
                // either case counts as wrong instead of failing.
                val chosen = selected.singleOrNull() ?: return false
                // An index outside 0..25 becomes an empty letter, which can never equal the
                // non-empty ref.
                letter(chosen) == ref
            }
            "MULTIPLE" -> {
                // Sorting makes the order irrelevant. The selection {3,0,1} becomes "ABD".
                val sel = selected.map { letter(it) }.sorted().joinToString("")
                // The reference is sorted character by character, so "DBA" also becomes "ABD". Any
                // stray spaces or punctuation in ref are kept, and such a reference never matches.
                val refSorted = ref.map { it.toString() }.sorted().joinToString("")
                sel == refSorted
            }
            "JUDGE" -> {
                // Any value other than 1 or 0, including null, is graded wrong.
                if (judgeVal != 1 && judgeVal != 0) false else {
                    val mark = if (judgeVal == 1) "" else ""
                    mark == ref
                }
            }
            "FILL" -> {
                val f = fill.trim()
                // A fill that is empty after trimming is wrong. Otherwise the trimmed fill must
                // exactly equal one of the pieces of ref, with case counting.
                if (f.isEmpty()) false
                else ref.split(*charArrayOf()).any { it == f }
            }
            else -> false
        }
    }

    /** 用户答案文本。 */
    fun userAnswerText(type: String, fill: String, selected: Set<Int>, judgeVal: Int?): String =
        when (normalizeType(type)) {
            "SINGLE" -> selected.singleOrNull()?.let { letter(it) }.orEmpty()
            "MULTIPLE" -> selected.sorted().joinToString("") { letter(it) }
            "JUDGE" -> ""
            "FILL", "SHORT" -> fill
            else -> ""
        }

    /** 由答案文本还原一份草稿答案。 */
    fun draftFromAnswerText(text: String, type: String): DraftAnswer? {
        val t = text.trim()
        // Blank text restores no draft at all.
        if (t.isEmpty()) return null
        // For choice types, the text is upper-cased and non-letters are dropped, so "a, c" gives
        // [0,2]. SINGLE keeps only the first letter. MULTIPLE returns null when no letter remains.
        // FILL and SHORT keep the original, untrimmed text. JUDGE matches the trimmed text against
        // fixed words.
        return when (normalizeType(type)) {
            "SINGLE" -> choiceLetters(t.uppercase()).firstOrNull()?.let { DraftAnswer(selected = setOf(it)) }
            "MULTIPLE" -> choiceLetters(t.uppercase()).toSet()
                .takeIf { it.isNotEmpty() }?.let { DraftAnswer(selected = it) }
            "FILL", "SHORT" -> DraftAnswer(fill = text)
            "JUDGE" -> when (t) {
                "T", "对", "正确", "TRUE", "true" -> DraftAnswer(judgeVal = 1)
                "F", "错", "错误", "FALSE", "false" -> DraftAnswer(judgeVal = 0)
                else -> null
            }
            else -> null
        }
    }

    /**
     * 把 HTML 正文转为纯文本：块级标签收尾转为换行/空行，其余标签剥掉，&quot; 等实体还原。
     */
    fun stripHtml(raw: String): String = raw
        .replace(Regex("", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("""</(h[1-6]|p|blockquote|li)>""", RegexOption.IGNORE_CASE), "\n\n") // 段落/引用/列表项收尾留空行分段
        .replace(Regex("""</div>""", RegexOption.IGNORE_CASE), "\n")                        // div 收尾换行
        .replace(Regex("""</?(p|div|span|b|i|u|strong|em|font|h[1-6]|blockquote|li|ul|ol)(\s[^>]*)?>""", RegexOption.IGNORE_CASE), "")
        .replace("", " ").replace("", "&").replace("", "<").replace("", ">").replace("&quot;", "\"")
        .replace(Regex(""), "\n\n")
        .trim()

    /** 文章正文的一个结构块：headingLevel 非空=标题级别，null=普通段落。 */
    data class ArticleBlock(val headingLevel: Int?, val text: String)

    /**
     * 把整篇 HTML 解析为结构化块：标题行带级别，其余块级内容按行拆为正文，内联标签剥掉（保留文字）。
     */
    fun parseArticleBlocks(raw: String): List<ArticleBlock> {
        // Blank input returns an empty list without running any regex.
        if (raw.isBlank()) return emptyList()
        // Heading open tags become markers that carry their level, and block closers become
        // newlines. This puts each block on its own line before the split below.
        val marked = raw
            .replace(Regex("", RegexOption.IGNORE_CASE), "\n")
            // 标题开标签换成带级别的标记
            .replace(headingOpenRegex) { "" + it.groupValues[1] + "" }
            // 块收尾留换行
            .replace(blockCloseRegex, "\n")
        // 删内联标签（保留其文字）：含 table 结构
        val stripped = marked.replace(
            Regex("""</?(p|div|span|b|i|u|strong|em|font|blockquote|li|ul|ol|table|thead|tbody|tr|th|td)(\s[^>]*)?>""", RegexOption.IGNORE_CASE),
            ""
        ).replace("", " ").replace("", "&").replace("", "<").replace("", ">").replace("&quot;", "\"")
        // Each line is trimmed, and empty lines are dropped.
        return stripped.split("\n").mapNotNull { line ->
            val t = line.trim()
            if (t.isEmpty()) return@mapNotNull null
            val m = headingMarkRegex.find(t)
            // The marker is cut out and its level is parsed with toIntOrNull. A heading line with
            // no text left after that is dropped entirely.
            if (m != null) return@mapNotNull ArticleBlock(m.groupValues[1].toIntOrNull(), t.removeRange(m.range).trim().ifEmpty { return@mapNotNull null })
            ArticleBlock(null, t)
        }
    }

    // 标题标记，组 1 为标题级别
    private val headingMarkRegex = Regex("")

    // 标题开标签，组 1 为标题级别
    private val headingOpenRegex = Regex("", RegexOption.IGNORE_CASE)
    // 块级闭合 tag → 换行
    private val blockCloseRegex = Regex("""</(h[1-6]|p|div|li|blockquote|ul|ol|table|tr)>""", RegexOption.IGNORE_CASE)
}
