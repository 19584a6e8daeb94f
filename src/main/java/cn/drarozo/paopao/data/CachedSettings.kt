/*
 * Holds a serializable snapshot of settings whose fields all have defaults, so missing keys decode
 * to default values.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedSettings(
    val examDates: Map<String, String> = emptyMap(),
    val dailyGoal: Int = 20,
    val practice: UserSettings.PracticeSettings = UserSettings.PracticeSettings(),
    val notify: UserSettings.NotifySettings = UserSettings.NotifySettings()
)
