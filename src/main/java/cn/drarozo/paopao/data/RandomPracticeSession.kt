/*
 * Holds one picked question list, tagged with its subject id, in a single shared slot guarded by
 * the object's lock. set overwrites the slot, peek reads it, and take returns it and then clears
 * it.
 */
package cn.drarozo.paopao.data

/** 随机练习一次性题目传递 */
object RandomPracticeSession {
    @Volatile private var questions: List<QuestionDto>? = null
    @Volatile private var subjectId: String? = null

    @Synchronized
    fun set(subjectId: String, picked: List<QuestionDto>) {
        this.subjectId = subjectId
        questions = picked
    }

    /** 读取题目但不清除 */
    fun peek(subjectId: String): List<QuestionDto>? {
        return synchronized(this) {
            if (this.subjectId == subjectId) questions else null
        }
    }

    @Synchronized
    fun take(subjectId: String): List<QuestionDto>? {
        // A different subject id returns null and leaves the stored list untouched.
        if (this.subjectId != subjectId) return null
        return questions.also { clear() }
    }

    @Synchronized
    fun clear() {
        subjectId = null
        questions = null
    }
}
