/*
 * fetch runs the GET me/settings reply through UserSettings.merge, and put sends toJsonObject's
 * form back with a PUT.
 */
package cn.drarozo.paopao.data

/**
 * 用户设置的服务端读写（GET/PUT me/settings），JSON 形态由 [UserSettings.merge] / [UserSettings.toJsonObject] 决定。
 */
class SettingsRepository(private val api: ApiClient) {
    suspend fun fetch(): UserSettings = UserSettings.merge(api, api.get("me/settings"))

    suspend fun put(s: UserSettings) {
        api.put("me/settings", s.toJsonObject(api))
    }
}
