/*
 * Checks a password against an allowed character range, a minimum length and a letter-plus-digit
 * rule, and turns the first failed rule into a hint while the user types.
 */
package cn.drarozo.paopao.ui.auth

object PasswordPolicy {
    const val MIN_LENGTH = 10
    const val REQUIREMENT = "至少 10 位，须含字母和数字"

    /** 仅允许字母、数字与半角符号（! 至 ~）；空格、中文/全角等均不通过输入过滤。 */
    fun isAllowed(raw: String): Boolean = raw.all { it in '!'..'~' }

    /** 同时包含字母与数字。 */
    fun hasLetterAndDigit(raw: String): Boolean {
        val hasLetter = raw.any { it in 'a'..'z' || it in 'A'..'Z' }
        val hasDigit = raw.any { it in '0'..'9' }
        return hasLetter && hasDigit
    }

    fun isValid(raw: String): Boolean =
        isAllowed(raw) && hasLetterAndDigit(raw) && raw.length >= MIN_LENGTH

    /** 边打字时给出的渐进提示；输入合法或为空时返回 null。 */
    fun hint(raw: String): String? = when {
        raw.isEmpty() -> null
        !isAllowed(raw) -> "密码仅支持字母、数字与半角符号"
        // The rules are checked in order: characters, then length, then letters and digits. So
        // "abc" gets the length hint before the letter-and-digit hint.
        raw.length < MIN_LENGTH -> "密码至少 $MIN_LENGTH 位"
        !hasLetterAndDigit(raw) -> "密码需同时包含字母和数字"
        else -> null
    }
}
