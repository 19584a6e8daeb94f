/*
 * Holds a user's exam dates, daily goal, and practice and notification preferences, and converts
 * them to and from a kotlinx JsonObject by hand. toJsonObject writes every field under fixed keys.
 * merge starts from defaults and copies in only values of the right JSON type that pass its
 * checks, so partial or malformed input still yields usable settings.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * merge fills a default instance in place through these var fields.
 */
data class UserSettings(
    var examDates: Map<String, String> = emptyMap(),
    var dailyGoal: Int = 20,
    var practice: PracticeSettings = PracticeSettings(),
    var notify: NotifySettings = NotifySettings(),
) {
    @Serializable
    data class PracticeSettings(
        var autoNext: Boolean = false,
        var instantReveal: Boolean = true,
        var fontSize: String = "md", // sm | md | lg
    )

    @Serializable
    data class NotifySettings(
        var examRemind: Boolean = false,
    )

    /** 序列化为 JsonObject。 */
    fun toJsonObject(api: ApiClient): JsonObject = buildJsonObject {
        put("examDates", buildJsonObject {
            // Each exam date is written as a JSON string under its own key.
            examDates.forEach { (id, date) -> put(id, JsonPrimitive(date)) }
        })
        /**
         * Written as-is; merge accepts only 1..500 when reading it back.
         */
        put("dailyGoal", JsonPrimitive(dailyGoal))
        put("practice", buildJsonObject {
            put("autoNext", JsonPrimitive(practice.autoNext))
            put("instantReveal", JsonPrimitive(practice.instantReveal))
            put("fontSize", JsonPrimitive(practice.fontSize))
        })
        put("notify", buildJsonObject {
            put("examRemind", JsonPrimitive(notify.examRemind))
        })
    }

    companion object {
        /** 把任意 JsonElement 合并到默认 UserSettings，无效字段忽略。 */
        fun merge(api: ApiClient, el: JsonElement?): UserSettings {
            // Each block below overrides a default only when its value is present and valid. For
            // example, a dailyGoal of 0 or 501 leaves 20, and a fontSize outside sm, md and lg
            // leaves md.
            val out = UserSettings()
            // A null or non-object element yields all defaults.
            val obj = el as? JsonObject ?: return out

            (obj["examDates"] as? JsonObject)?.let { d ->
                out.examDates = d.mapNotNull { (k, v) ->
                    (v as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { k to it }
                }.toMap()
            }
            (obj["dailyGoal"] as? JsonPrimitive)?.intOrNull?.let { n ->
                if (n in 1..500) out.dailyGoal = n
            }
            (obj["practice"] as? JsonObject)?.let { p ->
                out.practice.autoNext = (p["autoNext"] as? JsonPrimitive)?.booleanOrNull ?: false
                // Within a present practice object, a missing or non-boolean flag gets the same
                // value the constructor default gives.
                out.practice.instantReveal = (p["instantReveal"] as? JsonPrimitive)?.booleanOrNull ?: true
                (p["fontSize"] as? JsonPrimitive)?.contentOrNull?.let { fs ->
                    if (fs in listOf("sm", "md", "lg")) out.practice.fontSize = fs
                }
            }
            (obj["notify"] as? JsonObject)?.let { n ->
                out.notify.examRemind = (n["examRemind"] as? JsonPrimitive)?.booleanOrNull ?: false
            }
            return out
        }
    }
}
