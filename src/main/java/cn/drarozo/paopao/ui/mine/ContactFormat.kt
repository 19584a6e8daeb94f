/*
 * Checks and masks phone numbers; both functions trim surrounding whitespace first.
 */
package cn.drarozo.paopao.ui.mine

/**
 * Matches exactly eleven digits: a 1, then 3 to 9, then nine more.
 */
private val PHONE_RE = Regex("^1[3-9]\\d{9}$")

fun isValidPhone(raw: String): Boolean {
    val p = raw.trim()
    return PHONE_RE.matches(p)
}

/** 联系方式脱敏：保留前 3 位与后 4 位，中间替换为 ****；不足 7 位原样返回。 */
fun maskPhone(phone: String): String {
    val p = phone.trim()
    if (p.length < 7) return p
    return "${p.take(3)}****${p.takeLast(4)}"
}
