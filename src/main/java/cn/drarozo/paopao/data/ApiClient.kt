package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * Accepts a bare array, or an object wrapping one under data, items or list. The first present key
 * wins even if it is not an array, and then the result is empty.
 */
fun jsonElementArray(element: JsonElement): List<JsonElement> = when (element) {
    is JsonArray -> element.jsonArray
    is JsonObject -> (element["data"] ?: element["items"] ?: element["list"])?.let { inner ->
        (inner as? JsonArray)?.jsonArray
    } ?: emptyList()
    else -> emptyList()
}
