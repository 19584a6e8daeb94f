/*
 * Serializable state of one import task; every field has a default, so absent input fields still
 * decode.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class AiImportTaskItem(
    val id: String = "",
    val bankId: String? = null,
    val fileName: String = "",
    val status: String = "PARSING",
    val paperCount: Int = 0,
    val questionCount: Int = 0,
    val error: String? = null,
)
