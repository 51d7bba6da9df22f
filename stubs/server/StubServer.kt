/*
 * Stand-in for the app's backend, which can't be had here (it is not the real service): a small
 * HTTP server on 127.0.0.1 that answers the MiaApi paths (and MiaSseClient's chat stream) that the
 * app's jobs reach. Users, tokens and each user's own learning state live in memory (Store.kt);
 * content comes from stubs/data.json. A path no job reaches answers 404.
 *
 * Start it alone with the README's server command, or in-process: StubServer(port).start().
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** One request, as a route sees it. */
class Call(
    val server: StubServer,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val user: User?,
) {
    val store: Store get() = server.store
    /** The signed-in user of a route that requires one. */
    val me: User get() = user!!
    val state: UserState get() = store.state(me)
}

sealed interface Reply
class JsonReply(val status: Int, val body: JsonElement) : Reply
/** A text/event-stream: each element becomes one `data:` event, written as it comes. */
class StreamReply(val events: Sequence<JsonElement>) : Reply

/** {code:0, data}: what ApiEnvelope reads as success. */
fun ok(data: JsonElement = JsonObject(emptyMap())) = JsonReply(200, buildJsonObject { put("code", 0); put("data", data) })
/** A refusal the app shows: HTTP 200 with a non-zero code and its message. */
fun fail(code: Int, message: String) = JsonReply(200, buildJsonObject { put("code", code); put("message", message) })
/** A plain body (the calls that are not wrapped in an envelope). */
fun plain(body: JsonElement) = JsonReply(200, body)

class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handle: Call.() -> Reply)

/** The routing table; each part of the backend adds its routes in its own file. */
class Routes {
    val list = mutableListOf<Route>()
    private fun add(method: String, path: String, auth: Boolean, h: Call.() -> Reply) {
        list += Route(method, path.split('/'), auth, h)
    }
    fun get(path: String, auth: Boolean = true, h: Call.() -> Reply) = add("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Call.() -> Reply) = add("POST", path, auth, h)
    fun put(path: String, auth: Boolean = true, h: Call.() -> Reply) = add("PUT", path, auth, h)
    fun delete(path: String, auth: Boolean = true, h: Call.() -> Reply) = add("DELETE", path, auth, h)
}

class StubServer(port: Int = 0, dataFile: File = File("stubs/data.json")) {
    val store = Store(Content.load(dataFile))

    private val routes = Routes().apply {
        auth()
        app()
        home()
        review()
        textbook()
        report()
        learn()
        speech()
        chat()
        profile()
        member()
        kgraph()
        library()
        myWords()
        quiz()
    }

    private val http: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        }

    val port: Int get() = http.address.port
    /** What the app's setting mia.apiBaseUrl points at. */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"
    /** Where the server's own pages (pay, download) live. */
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/api/").trim('/')
        val segments = path.split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        var params: Map<String, String>? = null
        val route = routes.list.firstOrNull { r ->
            r.method == ex.requestMethod && match(r.pattern, segments)?.also { params = it } != null
        }
        val reply = when {
            route == null -> JsonReply(404, buildJsonObject { put("code", 404); put("message", "not found: $path") })
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val user = token?.let { store.userByToken(it) }
                if (route.auth && user == null) {
                    JsonReply(401, buildJsonObject { put("code", 401); put("message", "未登录或登录已过期") })
                } else {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
                    // One request at a time: the routes read and write the shared memory freely.
                    runCatching { synchronized(store) { route.handle(Call(this, params!!, query, body, user)) } }.getOrElse { e ->
                        System.err.println("[stub] ${ex.requestMethod} /$path failed: $e")
                        JsonReply(500, buildJsonObject { put("code", 500); put("message", e.message ?: "error") })
                    }
                }
            }
        }
        write(ex, reply)
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in pattern.zip(segments)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.trim('{', '}')] = s
            else if (p != s) return null
        }
        return params
    }

    private fun write(ex: HttpExchange, reply: Reply) {
        when (reply) {
            is JsonReply -> {
                val bytes = json.encodeToString(JsonElement.serializer(), reply.body).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            is StreamReply -> {
                ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                ex.sendResponseHeaders(200, 0)
                val out = ex.responseBody
                for (event in reply.events) {
                    out.write("data: ${json.encodeToString(JsonElement.serializer(), event)}\n\n".toByteArray())
                    out.flush()
                }
            }
        }
    }
}

// ---- reading request bodies ----
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strings(key: String): List<String> =
    (this[key]?.takeIf { it !is JsonNull }?.jsonArray ?: emptyList()).map { it.jsonPrimitive.content }

/** Starts the server alone: port from -Dmia.stub.port (default 8787), data from stubs/data.json. */
fun main() {
    val port = System.getProperty("mia.stub.port")?.toIntOrNull() ?: 8787
    val server = StubServer(port).start()
    println("Stub backend listening on ${server.baseUrl} (Ctrl-C stops it)")
    Thread.currentThread().join()
}
