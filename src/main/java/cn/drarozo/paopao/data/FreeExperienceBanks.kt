/*
 * Appends a trial BankDto for each free-experience subject with a non-blank content bank id not
 * already listed. Existing banks stay first and keep their order.
 */
package cn.drarozo.paopao.data

/**
 * 将免费体验科目的内容题库注入为 [BankDto]，已存在的题库 id 跳过。
 */
object FreeExperienceBanks {

    fun merge(
        subjects: List<SubjectDto>,
        existing: List<BankDto>,
    ): List<BankDto> {
        // Also catches duplicates among subjects: if two subjects share bank b, only the first
        // adds it.
        val seen = existing.map { it.id }.toMutableSet()
        val out = existing.toMutableList()
        for (s in subjects) {
            if (!s.isFreeExperience) continue
            val bid = s.contentBankId?.takeIf { it.isNotBlank() } ?: continue
            if (!seen.add(bid)) continue
            out.add(
                BankDto(
                    id = bid,
                    name = s.name,
                    description = s.description,
                    subjectId = s.id,
                    trial = true,
                ),
            )
        }
        return out
    }
}
