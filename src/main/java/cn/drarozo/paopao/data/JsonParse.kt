/*
 * Converts loosely shaped JSON elements into display values: either a list of strings or a single
 * answer string. Both functions return empty or null for absent input, JSON null or unsupported
 * shapes.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Primitive array items keep their content. Object items take the first present field among text,
 * label and value. Other items and JSON null items are dropped.
 */
internal fun jsonToStringList(el: JsonElement?): List<String> {
    when (el) {
        null, JsonNull -> return emptyList()
        is JsonArray -> return el.mapNotNull { item ->
            when (item) {
                is JsonPrimitive -> item.contentOrNull
                is JsonObject ->
                    item["text"]?.jsonPrimitive?.contentOrNull
                        ?: item["label"]?.jsonPrimitive?.contentOrNull
                        ?: item["value"]?.jsonPrimitive?.contentOrNull
                else -> null
            }
        }
        is JsonPrimitive -> {
            val s = el.contentOrNull
            // A blank string such as " " yields an empty list.
            return if (s.isNullOrBlank()) emptyList() else listOf(s)
        }
        else -> return emptyList()
    }
}

/**
 * 答案可能是字符串，也可能是数组 ["有","了"] 等；
 * 转成可显示的字符串，数组元素直接拼接。
 */
internal fun jsonToAnswerString(el: JsonElement?): String? {
    when (el) {
        null, JsonNull -> return null
        is JsonPrimitive -> return el.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        is JsonArray -> {
            // Nested arrays or objects are skipped, so ["a", 1, null] joins to "a1".
            val parts = el.mapNotNull { item ->
                when (item) {
                    is JsonPrimitive -> item.contentOrNull
                    else -> null
                }
            }
            if (parts.isEmpty()) return null
            val joined = parts.joinToString("")
            // Parts are not trimmed, so " a" keeps its leading space.
            return joined.takeIf { it.isNotBlank() }
        }
        else -> {
            // An object falls through to here and is shown as its JSON text.
            val s = el.toString().trim()
            return s.takeIf { it.isNotEmpty() && it != "null" }
        }
    }
}
