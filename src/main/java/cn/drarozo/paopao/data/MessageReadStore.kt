/*
 * Holds the set of read message ids in a StateFlow. refresh replaces the set with the server's
 * list, markRead adds to it locally, and isRead checks it synchronously. The set starts empty, so
 * every message reads as unread until a refresh or markRead fills it.
 */
package cn.drarozo.paopao.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 消息已读态与分类退订（GET messages/read-state，POST messages/{id}/read，POST messages/unsubscribe）。
 */
class MessageReadStore(private val api: ApiClient) {
    private val _readIds = MutableStateFlow<Set<String>>(emptySet())
    val readIds: StateFlow<Set<String>> = _readIds.asStateFlow()

    fun isRead(id: String): Boolean = id in _readIds.value

    /** 从服务端拉取已读集合；失败时保留当前集合。 */
    suspend fun refresh() {
        try {
            // A reply that is not an object, or has no readIds array, returns early and leaves the
            // current set as it is; JSON nulls and non-primitive entries are dropped.
            val obj = api.get("messages/read-state") as? JsonObject ?: return
            val ids = (obj["readIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: return
            _readIds.value = ids.toSet()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; any other error is
            // swallowed.
            throw e
        } catch (e: Exception) {
        }
    }

    /** 标记一条消息已读；本地先记为已读。 */
    suspend fun markRead(id: String) {
        // The id joins the set before the request and stays there even if the post fails, because
        // runCatching discards the error.
        _readIds.value = _readIds.value + id
        runCatching { api.post("messages/$id/read") }
    }

    /** 退订该分类的消息；成功返回 true，分类为空或请求失败返回 false。 */
    suspend fun unsubscribe(category: String?): Boolean {
        // A null, empty or whitespace-only category returns false without sending a request.
        if (category.isNullOrBlank()) return false
        return try {
            api.post("messages/unsubscribe", api.obj("category" to category))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
