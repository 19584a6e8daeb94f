// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: request/response plumbing on the JDK's com.sun.net.httpserver.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** An error answer: HTTP [status], body `{statusCode, message, code?, orderId?}` as the app reads it. */
class StubError(val status: Int, message: String, val code: String? = null, val orderId: String? = null) :
    RuntimeException(message)

internal val stubJson = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = false }

/** One uploaded file of a multipart body. */
class UploadedFile(val field: String, val fileName: String, val contentType: String, val bytes: ByteArray)

/** One request as the routes see it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val rawBody: ByteArray,
) {
    /** Set by the router for Bearer routes. */
    var user: User? = null

    val me: User get() = user ?: throw StubError(401, "登录已过期，请重新登录", "UNAUTHORIZED")

    val body: JsonObject by lazy {
        if (rawBody.isEmpty() || headers["content-type"]?.startsWith("multipart/") == true) JsonObject(emptyMap())
        else runCatching { stubJson.parseToJsonElement(String(rawBody, Charsets.UTF_8)) as? JsonObject }.getOrNull()
            ?: throw StubError(400, "请求体不是 JSON 对象")
    }

    fun param(name: String): String = params[name].orEmpty()
    fun q(name: String): String = query[name].orEmpty()
    fun qInt(name: String, default: Int): Int = query[name]?.toIntOrNull() ?: default

    fun str(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun int(name: String): Int? = (body[name] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toInt() }
    fun long(name: String): Long? = (body[name] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }
    fun strings(name: String): List<String> =
        (body[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    fun required(name: String, label: String = name): String =
        str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubError(400, "缺少$label")

    /** The first file part of a multipart/form-data body. */
    fun file(field: String): UploadedFile {
        val type = headers["content-type"].orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw StubError(400, "需要 multipart/form-data 上传")
        return parseMultipart(rawBody, boundary).firstOrNull { it.field == field }
            ?: throw StubError(400, "缺少文件字段 $field")
    }
}

typealias Handler = (Call) -> JsonElement

class Route(val method: String, val segments: List<String>, val auth: Boolean, val handler: Handler)

/** Routes under `/api`, matched segment by segment; `{name}` segments become [Call.params]. */
class Router {
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, auth: Boolean = true, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }

    fun get(p: String, auth: Boolean = true, h: Handler) = add("GET", p, auth, h)
    fun post(p: String, auth: Boolean = true, h: Handler) = add("POST", p, auth, h)
    fun put(p: String, auth: Boolean = true, h: Handler) = add("PUT", p, auth, h)
    fun patch(p: String, auth: Boolean = true, h: Handler) = add("PATCH", p, auth, h)
    fun delete(p: String, auth: Boolean = true, h: Handler) = add("DELETE", p, auth, h)

    /** The matching route and its path parameters; a path known under another method gives 405. */
    fun match(method: String, segments: List<String>): Pair<Route, Map<String, String>> {
        var pathKnown = false
        // Literal segments win over parameters, so `papers/{id}` never shadows `papers-reorder`.
        val candidates = routes.filter { it.segments.size == segments.size }
            .sortedByDescending { r -> r.segments.count { !it.startsWith("{") } }
        for (r in candidates) {
            val params = HashMap<String, String>()
            val ok = r.segments.indices.all { i ->
                val s = r.segments[i]
                if (s.startsWith("{")) { params[s.trim('{', '}')] = segments[i]; true } else s == segments[i]
            }
            if (!ok) continue
            if (r.method == method) return r to params
            pathKnown = true
        }
        if (pathKnown) throw StubError(405, "不支持的请求方法 $method")
        throw StubError(404, "接口不存在：/${segments.joinToString("/")}")
    }
}

internal fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val k = pair.substringBefore('=')
        val v = pair.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
    }
}

internal fun HttpExchange.send(status: Int, bytes: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    if (requestMethod == "HEAD" || status == 204) {
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
    close()
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

/** A small multipart/form-data reader: enough for the app's single-file uploads. */
internal fun parseMultipart(body: ByteArray, boundary: String): List<UploadedFile> {
    val delimiter = "--$boundary".toByteArray()
    val out = mutableListOf<UploadedFile>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        val partStart = pos + delimiter.size
        if (partStart + 2 <= body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
        if (headerEnd < 0) break
        val next = indexOf(body, delimiter, headerEnd + 4)
        if (next < 0) break
        val headerText = String(body, partStart, headerEnd - partStart, Charsets.UTF_8)
        val contentEnd = (next - 2).coerceAtLeast(headerEnd + 4) // drop the CRLF before the delimiter
        val bytes = body.copyOfRange(headerEnd + 4, contentEnd)
        val disposition = headerText.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
        val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
        val type = headerText.lines().firstOrNull { it.startsWith("Content-Type", true) }
            ?.substringAfter(':')?.trim() ?: "application/octet-stream"
        out += UploadedFile(name, fileName, type, bytes)
        pos = next
    }
    return out
}

/** A plain PNG of one colour (with a lighter band), made without AWT, for the seed's image paths. */
internal fun placeholderPng(seed: String, width: Int = 320, height: Int = 180): ByteArray {
    val h = seed.hashCode()
    val r = 90 + (h and 0x7F); val g = 110 + ((h shr 8) and 0x7F); val b = 160 + ((h shr 16) and 0x5F)
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0)
        val band = y in height / 3 until height * 2 / 3
        for (x in 0 until width) {
            raw.write(if (band) (r + 40).coerceAtMost(255) else r)
            raw.write(if (band) (g + 40).coerceAtMost(255) else g)
            raw.write(if (band) (b + 40).coerceAtMost(255) else b)
        }
    }
    val deflater = Deflater()
    deflater.setInput(raw.toByteArray()); deflater.finish()
    val compressed = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (!deflater.finished()) compressed.write(buf, 0, deflater.deflate(buf))
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val len = data.size
        out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
        val td = type.toByteArray() + data
        out.write(td)
        val crc = CRC32().apply { update(td) }.value
        out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
    }
    val ihdr = ByteArrayOutputStream().apply {
        write(byteArrayOf((width ushr 24).toByte(), (width ushr 16).toByte(), (width ushr 8).toByte(), width.toByte()))
        write(byteArrayOf((height ushr 24).toByte(), (height ushr 16).toByte(), (height ushr 8).toByte(), height.toByte()))
        write(byteArrayOf(8, 2, 0, 0, 0))
    }.toByteArray()
    chunk("IHDR", ihdr)
    chunk("IDAT", compressed.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
