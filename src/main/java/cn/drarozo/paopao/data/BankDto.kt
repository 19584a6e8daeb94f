/*
 * Carries one bank record for kotlinx.serialization; fields other than id and name take their
 * defaults when their keys are absent.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class BankDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val kind: String? = null,
    val readOnly: Boolean = false,
    val trial: Boolean = false,
    val subjectId: String? = null,
    val archived: Boolean = false,
    val ownerUserId: String? = null,
    val heroImageUrl: String? = null,
    val listImageUrl: String? = null,
    val bookCoverUrl: String? = null,
    val examDate: String? = null,
    val examId: String? = null,
    val examName: String? = null
) {
    /**
     * True for kind "diy" in any letter case, or when kind and subjectId are both null or blank;
     * kind "exam" never qualifies.
     */
    val isDiy: Boolean get() = kind.equals("diy", ignoreCase = true) || (kind.isNullOrBlank() && subjectId.isNullOrBlank())
}
