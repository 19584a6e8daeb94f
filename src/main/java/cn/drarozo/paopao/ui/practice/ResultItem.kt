/*
 * One graded question: its position, the question, both answers, and two separate status flags.
 */
package cn.drarozo.paopao.ui.practice

import cn.drarozo.paopao.data.QuestionDto

data class ResultItem(
    val index: Int,
    val question: QuestionDto,
    val userAnswer: String,
    val correctAnswer: String,
    val answered: Boolean,
    val isCorrect: Boolean,
)
