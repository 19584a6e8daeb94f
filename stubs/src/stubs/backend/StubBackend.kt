// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). It serves the HTTP API the app calls (shared/gaps/data.md section 4, plus the paths in
// tools/api-paths.md) under /api on 127.0.0.1, in memory, seeded from stubs/seed.json.
//
// In a test:    val backend = StubBackend.start(port = 0)
//               System.setProperty("paopao.api.origin", backend.baseUrl)   // what ApiConfig reads
//               ... backend.lastSmsCode("13800000000") ... backend.stop()
// From a shell: see StubBackendMain.kt.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubBackend private constructor(
    /** The whole in-memory state; tests may read and change it (e.g. raise a user to VIP). */
    val state: StubState,
    private val server: HttpServer,
    private val executor: ExecutorService,
) {
    val port: Int get() = server.address.port
    /** The origin to give ApiConfig (system property `paopao.api.origin`). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The last SMS code sent to [phone] (also printed to System.out), or null. */
    fun lastSmsCode(phone: String): String? = synchronized(state) { state.lastSmsCodes[phone] }

    /** Runs [block] with the state locked, as every request does. */
    fun <T> withState(block: (StubState) -> T): T = synchronized(state) { block(state) }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = a free port) with [seed] (default: stubs/seed.json). */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seed: JsonObject = loadSeed(), host: String = "127.0.0.1"): StubBackend {
            val state = StubState(seed)
            val router = Router().apply {
                authRoutes(state)
                catalogRoutes(state)
                bankRoutes(state)
                practiceRoutes(state)
                meRoutes(state)
                syncRoutes(state)
            }
            val server = HttpServer.create(InetSocketAddress(host, port), 0)
            val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            server.executor = executor
            server.createContext("/") { ex -> serve(ex, state, router) }
            server.start()
            println("[stub] backend stand-in listening on http://$host:${server.address.port}/api")
            return StubBackend(state, server, executor)
        }

        private fun serve(ex: HttpExchange, state: StubState, router: Router) {
            val method = ex.requestMethod.uppercase()
            val path = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/")
            var status = 200
            try {
                when {
                    path.startsWith("/api/") || path == "/api" -> {
                        val segments = path.removePrefix("/api").trim('/').split('/')
                            .map { java.net.URLDecoder.decode(it, "UTF-8") }
                        val rawBody = ex.requestBody.use { it.readBytes() }
                        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
                        val body = try {
                            val (route, params) = router.match(method, segments)
                            val call = Call(method, path, params, parseQuery(ex.requestURI.rawQuery), headers, rawBody)
                            synchronized(state) {
                                call.user = state.userByToken(headers["authorization"]?.removePrefix("Bearer ")?.trim())
                                if (route.auth && call.user == null) throw StubError(401, "登录已过期，请重新登录", "UNAUTHORIZED")
                                route.handler(call)
                            }
                        } catch (e: StubError) {
                            status = e.status
                            buildJsonObject {
                                put("statusCode", e.status)
                                put("message", e.message)
                                if (e.code != null) put("code", e.code)
                                if (e.orderId != null) put("orderId", e.orderId)
                            }
                        }
                        ex.send(status, body.toString().toByteArray(), "application/json; charset=utf-8")
                    }
                    method == "GET" && path.startsWith("/uploads/") -> {
                        val file = synchronized(state) { state.avatars[path] }
                        if (file == null) { status = 404; ex.send(404, ByteArray(0), "text/plain") }
                        else ex.send(200, file.second, file.first)
                    }
                    method == "GET" && path.startsWith("/static/") ->
                        ex.send(200, placeholderPng(path), "image/png")
                    else -> {
                        status = 404
                        ex.send(404, """{"statusCode":404,"message":"Not Found"}""".toByteArray(), "application/json; charset=utf-8")
                    }
                }
            } catch (t: Throwable) {
                status = 500
                System.err.println("[stub] $method $path failed: $t")
                t.printStackTrace()
                runCatching {
                    ex.send(500, """{"statusCode":500,"message":"服务器内部错误"}""".toByteArray(), "application/json; charset=utf-8")
                }
            } finally {
                println("[stub] $method ${ex.requestURI} -> $status")
            }
        }
    }
}
