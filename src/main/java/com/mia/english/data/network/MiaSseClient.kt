/*
 * Streams a chat request as server-sent events and turns each event's data into a ChatEvent flow.
 * The request is posted as JSON through the streaming client. A failed reply or missing body
 * yields one error event carrying the HTTP code, and the flow ends. Otherwise lines are read until
 * the stream closes: data lines are joined, and a blank line decodes and emits the collected
 * payload. flowOn moves the blocking call and reads onto the IO dispatcher.
 */
package com.mia.english.data.network

import com.mia.english.data.model.ChatEvent
import com.mia.english.data.model.ChatStreamRequest
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object MiaSseClient {

    private const val PATH = "doudou/agent/chat-stream"

    /**
     * The flow is cold, so each collection makes its own HTTP call.
     */
    fun chat(request: ChatStreamRequest): Flow<ChatEvent> = flow {
        val bodyJson = ApiClient.json().encodeToString(ChatStreamRequest.serializer(), request)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val httpRequest = Request.Builder()
            .url(ApiClient.baseUrl() + PATH)
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(mediaType))
            .build()

        // use closes the response whether the loop ends, returns early or throws.
        ApiClient.streamClient().newCall(httpRequest).execute().use { resp ->
            val source = resp.body?.source()
            if (!resp.isSuccessful || source == null) {
                emit(
                    ChatEvent(
                        code = resp.code,
                        message = "连接失败(${resp.code})",
                    )
                )
                return@flow
            }

            val reader = BufferedReader(InputStreamReader(source.inputStream(), Charsets.UTF_8), 8192)
            // Null means no data line has arrived since the last boundary, so a lone blank line
            // emits nothing.
            var dataBuf: StringBuilder? = null

            // SSE: "data:" lines accumulate, a blank line ends one event
            while (true) {
                // End of stream stops the loop, so a payload with no trailing blank line is not
                // emitted.
                val rawLine = reader.readLine() ?: break
                // A line holding only whitespace becomes empty here and counts as an event
                // boundary.
                val line = rawLine.trimEnd()
                // Other lines, such as event or id fields, match neither branch and are ignored.
                when {
                    line.startsWith("data:") -> {
                        // Chunks are joined with no separator: "data: {\"a\"" then "data: :1}"
                        // gives {"a":1}.
                        val chunk = line.removePrefix("data:").trimStart()
                        if (dataBuf == null) dataBuf = StringBuilder()
                        dataBuf.append(chunk)
                    }
                    line.isEmpty() -> {
                        val payload = dataBuf?.toString()
                        dataBuf = null
                        if (payload.isNullOrBlank()) continue
                        // A payload that fails to decode is skipped rather than ending the flow.
                        val event = runCatching {
                            ApiClient.json().decodeFromString(ChatEvent.serializer(), payload)
                        }.getOrNull() ?: continue
                        emit(event)
                    }
                }
            }
        }
    }.flowOn(Dispatchers.IO)
}
