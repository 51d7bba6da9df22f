package com.mia.english.testing

import androidx.test.core.app.ApplicationProvider
import com.mia.english.BuildConfig
import com.mia.english.MiaApp
import com.mia.english.data.model.RegisterRequest
import com.mia.english.data.network.DataResult
import com.mia.english.di.AppContainer
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.server.StubServer

/**
 * The stub backend for the tests: started once per Robolectric sandbox, behind a small front that
 * forwards every call to it unless a test arms a fault or a delay for a path. The app's setting mia.apiBaseUrl
 * points at the front. Order this rule before any rule that starts an activity.
 */
class BackendRule : ExternalResource() {
    override fun before() {
        // The backend holds the app's own version, so no update dialog shows unless a test wants one.
        Backend.server.store.latestVersion = Backend.server.store.content.latestVersion.copy(versionCode = BuildConfig.VERSION_CODE)
        Backend.faults.clear()
        Backend.delays.clear()
        Backend.resetApp()
    }

    override fun after() = Backend.faults.clear()
}

/** A canned answer for a path; a null status drops the connection (a network error). */
class Fault(val status: Int?, val body: String = "{}")

object Backend {
    val server: StubServer by lazy { StubServer().start() }
    val faults = mutableMapOf<String, Fault>()
    /** Milliseconds by which the next call to a path is held back before it is forwarded. */
    val delays: MutableMap<String, Long> = ConcurrentHashMap()
    private val phones = AtomicLong(System.nanoTime() % 100_000_000)

    private val front: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val path = ex.requestURI.path.removePrefix("/api/")
                val fault = faults[path]
                delays.remove(path)?.let { Thread.sleep(it) }
                when {
                    fault == null -> forward(ex)
                    fault.status == null -> Unit
                    else -> {
                        val bytes = fault.body.toByteArray()
                        ex.sendResponseHeaders(fault.status, bytes.size.toLong())
                        ex.responseBody.write(bytes)
                    }
                }
                ex.close()
            }
            start()
        }
    }

    init {
        System.setProperty("mia.apiBaseUrl", "http://127.0.0.1:${front.address.port}/api/")
    }

    private fun forward(ex: com.sun.net.httpserver.HttpExchange) {
        val conn = URL(server.origin + ex.requestURI.toString()).openConnection() as HttpURLConnection
        conn.requestMethod = ex.requestMethod
        ex.requestHeaders["Authorization"]?.firstOrNull()?.let { conn.setRequestProperty("Authorization", it) }
        val body = ex.requestBody.readBytes()
        if (body.isNotEmpty()) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
        }
        val status = conn.responseCode
        ex.responseHeaders.add("Content-Type", conn.contentType ?: "application/json")
        ex.sendResponseHeaders(status, 0)
        (if (status < 400) conn.inputStream else conn.errorStream)?.use { input ->
            val buf = ByteArray(1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                ex.responseBody.flush()
            }
        }
    }

    val container: AppContainer get() = ApplicationProvider.getApplicationContext<MiaApp>().container

    /** Drops what earlier tests in this sandbox left in the app's stores. */
    fun resetApp() = runBlocking { container.tokenStore.clear() }

    /** A phone number no test has used yet. */
    fun newPhone(): String = "137" + (phones.incrementAndGet() % 100_000_000).toString().padStart(8, '0')

    /** Registers a new account through the app's own repository, which saves its session. */
    fun signUp(name: String = "小明", password: String = "secret1"): String {
        val phone = newPhone()
        val r = runBlocking { container.authRepository.register(RegisterRequest(name, phone, password)) }
        check(r is DataResult.Success) { "sign-up failed: $r" }
        return phone
    }
}
