/*
 * Sends JSON REST calls and multipart uploads over OkHttp to ApiConfig.apiBase, adding a Bearer
 * token from SessionStore when auth is set. The public verb wrappers all go through the private
 * request, which runs the blocking call on Dispatchers.IO and parses the body leniently into a
 * JsonElement. It then either returns that element (an empty object when the body is not JSON) or
 * throws ApiException carrying the message, HTTP code, business code and orderId. Every outcome is
 * logged through PaopaoTrace. Callers build bodies with obj and turn results into typed values
 * with decode, decodeList or jsonElementArray, all sharing one Json configuration.
 */
package cn.drarozo.paopao.data

import android.os.SystemClock
import cn.drarozo.paopao.dev.PaopaoTrace
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Unwraps a bare array or an envelope object by trying data, then items, then list; the first key
 * present wins even when it is not an array, so {"data":{},"items":[1]} gives an empty list, and a
 * JSON null under data also yields empty.
 */
fun jsonElementArray(element: JsonElement): List<JsonElement> = when (element) {
    is JsonArray -> element
    is JsonObject -> (element["data"] ?: element["items"] ?: element["list"])?.let { inner ->
        inner as? JsonArray
    } ?: emptyList()
    else -> emptyList()
}

/** REST client for [ApiConfig.apiBase] with Bearer [SessionStore.token]. */
class ApiClient(private val sessionStore: SessionStore) {
    /**
     * The DNS is chosen once here, so switching the tunnel property only affects ApiClient
     * instances built afterwards; the logger is added second and so sees requests after
     * ClientRequestHeaders has run.
     */
    private val client =
        OkHttpClient.Builder()
            .dns(ApiTunnelDns.dns())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .addInterceptor(ClientRequestHeaders.interceptor())
            .addInterceptor(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC },
            )
            .build()

    /**
     * Public because the inline reified decode and decodeList read it from callers' code; unknown
     * keys are ignored so DTOs can declare a subset, and coerceInputValues lets defaults replace
     * nulls for non-nullable fields that have them.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
    }
    private val mediaJson = "application/json; charset=utf-8".toMediaType()

    /**
     * Null values are dropped rather than sent as JSON null, and other types become their toString
     * text; toMap keeps the last duplicate, so obj("a" to 1, "b" to null, "a" to "x") gives
     * {"a":"x"}.
     */
    fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
        JsonObject(
            pairs.mapNotNull { (k, v) ->
                when (v) {
                    is JsonElement -> k to v
                    is String -> k to JsonPrimitive(v)
                    is Number -> k to JsonPrimitive(v)
                    is Boolean -> k to JsonPrimitive(v)
                    null -> null
                    else -> k to JsonPrimitive(v.toString())
                }
            }.toMap(),
        )

    /**
     * GET is the only verb wrapper that clears the session on a 401.
     */
    suspend fun get(path: String, auth: Boolean = true): JsonElement =
        request("GET", path, null, auth, clearSessionOn401 = true)

    /**
     * A null body is sent as an empty JSON object.
     */
    suspend fun post(path: String, body: JsonObject? = null, auth: Boolean = true): JsonElement =
        request("POST", path, body, auth, clearSessionOn401 = false)

    suspend fun put(path: String, body: JsonObject? = null, auth: Boolean = true): JsonElement =
        request("PUT", path, body, auth, clearSessionOn401 = false)

    suspend fun patch(path: String, body: JsonObject? = null, auth: Boolean = true): JsonElement =
        request("PATCH", path, body, auth, clearSessionOn401 = false)

    /**
     * Unlike POST, PUT and PATCH, a null body here sends DELETE with no body at all.
     */
    suspend fun delete(path: String, body: JsonObject? = null, auth: Boolean = true): JsonElement =
        request("DELETE", path, body, auth, clearSessionOn401 = false)

    /** Multipart 上传。 */
    suspend fun postMultipart(
        path: String,
        fieldName: String,
        fileName: String,
        bytes: ByteArray,
        mime: String,
        auth: Boolean = true,
    ): JsonElement =
        withContext(Dispatchers.IO) {
            val trimmed = path.trimStart(*charArrayOf())
            // The path is appended after "/", so "users/me" becomes the apiBase followed by
            // "/users/me".
            val url = ApiConfig.apiBase + "/" + trimmed
            // elapsedRealtime is monotonic, so durations are unaffected by wall-clock changes.
            val startAt = SystemClock.elapsedRealtime()
            val mediaType = mime.toMediaType()
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    fieldName,
                    fileName,
                    bytes.toRequestBody(mediaType),
                )
                .build()
            val req = Request.Builder()
                .url(url)
                .post(multipart)
                .apply {
                    // A missing or blank token means no Authorization header, and the request goes
                    // out unauthenticated.
                    if (auth) sessionStore.token()?.takeIf { it.isNotBlank() }?.let {
                        header("Authorization", "Bearer $it")
                    }
                }
                .header("Accept", "application/json")
                .build()
            try {
                // execute blocks, which is why the whole body runs on Dispatchers.IO; use closes
                // the response even when an exception is thrown.
                client.newCall(req).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // A non-JSON or empty body yields null here instead of failing the call.
                    val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull()
                    val elapsedMs = SystemClock.elapsedRealtime() - startAt
                    if (response.isSuccessful) {
                        PaopaoTrace.d(
                            "api.ok",
                            "method" to "POST",
                            "path" to trimmed,
                            "http" to response.code,
                            "" to elapsedMs,
                            "bytes" to bytes.size,
                        )
                        // Success never returns null: an unparsable body becomes an empty object.
                        parsed ?: JsonObject(emptyMap())
                    } else {
                        val bizCode = parseBusinessCode(parsed)
                        val msg = resolveError(parsed, response.code)
                        PaopaoTrace.w(
                            "api.err",
                            "method" to "POST",
                            "path" to trimmed,
                            "http" to response.code,
                            "" to bizCode,
                            "" to elapsedMs,
                            "msg" to msg,
                            "bytes" to bytes.size,
                        )
                        // Here clearing on 401 follows the auth flag rather than a
                        // clearSessionOn401 parameter.
                        if (response.code == 401 && auth) {
                            sessionStore.clear()
                            PaopaoTrace.w("api.session.cleared", "path" to trimmed)
                        }
                        val orderId = (parsed as? JsonObject)?.get("orderId")?.jsonPrimitive?.contentOrNull
                        throw ApiException(msg, response.code, bizCode, orderId)
                    }
                }
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                // Network, timeout and parse failures are logged with their duration and rethrown
                // unchanged.
                PaopaoTrace.e(
                    "api.fail",
                    error = e,
                    "method" to "POST",
                    "path" to trimmed,
                    "" to (SystemClock.elapsedRealtime() - startAt),
                )
                throw e
            }
        }

    /**
     * Shared path for all JSON verbs; clearSessionOn401 decides whether a 401 wipes the
     * SessionStore before ApiException is thrown.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JsonObject?,
        auth: Boolean,
        clearSessionOn401: Boolean,
    ): JsonElement =
        withContext(Dispatchers.IO) {
            val trimmed = path.trimStart(*charArrayOf())
            val url = ApiConfig.apiBase + "/" + trimmed
            val startAt = SystemClock.elapsedRealtime()
            val req =
                Request.Builder()
                    .url(url)
                    .apply {
                        if (auth) sessionStore.token()?.takeIf { it.isNotBlank() }?.let {
                            header("Authorization", "Bearer $it")
                        }
                    }
                    .header("Accept", "application/json")
                    .apply {
                        // Any method string other than the four listed falls through to GET.
                        when (method) {
                            "POST" -> post((body ?: JsonObject(emptyMap())).toString().toRequestBody(mediaJson))
                            "PUT" -> put((body ?: JsonObject(emptyMap())).toString().toRequestBody(mediaJson))
                            "PATCH" -> patch((body ?: JsonObject(emptyMap())).toString().toRequestBody(mediaJson))
                            "DELETE" -> delete(body?.toString()?.toRequestBody(mediaJson))
                            else -> get()
                        }
                    }
                    .build()
            try {
                client.newCall(req).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull()
                    val elapsedMs = SystemClock.elapsedRealtime() - startAt
                    if (response.isSuccessful) {
                        PaopaoTrace.d(
                            "api.ok",
                            "method" to method,
                            "path" to trimmed,
                            "http" to response.code,
                            "" to elapsedMs,
                        )
                        // As with uploads, an unparsable success body becomes an empty object.
                        parsed ?: JsonObject(emptyMap())
                    } else {
                        val bizCode = parseBusinessCode(parsed)
                        val msg = resolveError(parsed, response.code)
                        PaopaoTrace.w(
                            "api.err",
                            "method" to method,
                            "path" to trimmed,
                            "http" to response.code,
                            "" to bizCode,
                            "" to elapsedMs,
                            "msg" to msg,
                        )
                        // Only GET passes true, so a 401 on a write keeps the session.
                        if (response.code == 401 && clearSessionOn401) {
                            sessionStore.clear()
                            PaopaoTrace.w("api.session.cleared", "path" to trimmed)
                        }
                        // If orderId is an object or array, jsonPrimitive throws, and the generic
                        // catch logs and rethrows that exception in place of the ApiException.
                        val orderId = (parsed as? JsonObject)?.get("orderId")?.jsonPrimitive?.contentOrNull
                        throw ApiException(msg, response.code, bizCode, orderId)
                    }
                }
            } catch (e: ApiException) {
                // 业务级错误已通过日志输出。
                throw e
            } catch (e: Exception) {
                PaopaoTrace.e(
                    "api.fail",
                    error = e,
                    "method" to method,
                    "path" to trimmed,
                    "" to (SystemClock.elapsedRealtime() - startAt),
                )
                throw e
            }
        }

    /**
     * Only a non-blank primitive code counts; a numeric code 7 comes back as "7", while objects,
     * arrays and JSON null give null.
     */
    private fun parseBusinessCode(element: JsonElement?): String? {
        val obj = element as? JsonObject ?: return null
        val codeEl = obj["code"] ?: return null
        if (codeEl is JsonPrimitive) {
            val v = codeEl.contentOrNull
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    /**
     * Unlike jsonElementArray, this does not unwrap envelope objects; anything but a bare array
     * gives an empty list.
     */
    fun asArray(element: JsonElement): List<JsonElement> =
        if (element is JsonArray) element.toList() else emptyList()

    /**
     * Precedence is body message, then for 5xx an empty message, then fixed texts for 401 and 403,
     * else the status code as text, so a 404 with no message yields "404".
     */
    private fun resolveError(element: JsonElement?, code: Int): String {
        val fromBody = parseError(element)?.trim().orEmpty()
        if (fromBody.isNotEmpty()) return fromBody
        if (code >= 500) return ""
        return when (code) {
            401 -> "用户名或密码错误"
            403 -> "账号已禁用，请联系管理员"
            else -> "$code"
        }
    }

    /**
     * A JSON null message is a JsonPrimitive whose content is null, so resolveError falls back to
     * the status-based text; an object message becomes its JSON text.
     */
    private fun parseError(element: JsonElement?): String? {
        val obj = element as? JsonObject ?: return null
        val message = obj["message"] ?: return null
        return when {
            message is JsonPrimitive -> message.contentOrNull
            // runCatching skips elements that are not primitives, so [{"x":1},"b"] yields "b".
            message is JsonArray ->
                message.mapNotNull { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                    .firstOrNull()
            else -> message.toString()
        }
    }

    /**
     * Throws a serialization exception when the element does not match T.
     */
    inline fun <reified T> decode(element: JsonElement): T =
        json.decodeFromJsonElement(element)

    /**
     * A single element that fails to decode fails the whole list.
     */
    inline fun <reified T> decodeList(element: JsonElement): List<T> =
        asArray(element).map { json.decodeFromJsonElement<T>(it) }
}
