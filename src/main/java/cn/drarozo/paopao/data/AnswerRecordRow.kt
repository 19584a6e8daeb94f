/*
 * Serializable row holding one question id; the default lets decoding succeed when the field is
 * absent.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerRecordRow(
    val questionId: String = "",
)
