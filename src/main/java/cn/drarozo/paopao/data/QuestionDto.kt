/*
 * Holds one quiz question decoded with kotlinx.serialization, keeping the raw options and answer
 * JSON and converting them to strings on each access.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class QuestionDto(
    val id: String,
    val type: String = "SINGLE",
    val text: String = "",
    val stem: String? = null,
    val uid: String? = null,
    val version: Int = 1,
    @SerialName("options") private val optionsEl: JsonElement? = null,
    @SerialName("answer") private val answerEl: JsonElement? = null,
    val analysis: String? = null,
    val difficulty: String? = null,
) {
    /**
     * Runs the conversion again on every read, since this is a getter and not a stored value.
     */
    val options: List<String> get() = jsonToStringList(optionsEl)
    val answer: String? get() = jsonToAnswerString(answerEl)
    /**
     * Whitespace-only text counts as blank, so stem is used then, and an empty string if stem is
     * null.
     */
    val displayText: String get() = if (text.isNotBlank()) text else (stem ?: "")
}
