/*
 * Posts a heartbeat, or a subject's study seconds, to the telemetry endpoints. Errors from these
 * api calls are not caught here.
 */
package cn.drarozo.paopao.data

import cn.drarozo.paopao.PaopaoApp

/**
 * 在线心跳与学习时长上报；失败由调用方忽略。
 */
class TelemetryRepository(private val api: ApiClient = PaopaoApp.instance.api) {
    suspend fun heartbeat() {
        api.post("telemetry/heartbeat")
    }

    /** 把一段学习时长（秒）累加到该科目当天的学习时间。 */
    suspend fun studyTime(subjectId: String, seconds: Int) {
        api.post("telemetry/study-time", api.obj("subjectId" to subjectId, "seconds" to seconds))
    }
}
