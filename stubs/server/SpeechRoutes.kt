/*
 * Speech of the stub backend (stand-in server, not the real service): doudou/voice/asr,
 * doudou/tts and doudou/pronounce/evaluate.
 *
 * The recognizer reads the audio the app sent: a WAV whose 20 ms frames carry one UTF-8 byte each
 * as the loudness of a tone (what the microphone stand-in, stubs/host/ShadowMicrophone.kt, writes);
 * silent frames carry nothing. Other audio is not understood. Pronunciation is scored by comparing
 * the words heard with the words of the sentence (simulated = true). No speech is synthesized:
 * doudou/tts answers 501, so the app speaks with the device's own engine.
 */
package stubs.server

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What a recording holds: the text heard in it and its length. */
class Heard(val text: String, val seconds: Double)

/** Decodes a recording (Base64 WAV, 16-bit mono); null when it is not audio this server reads. */
fun decodeSpeech(base64: String?): Heard? {
    val bytes = runCatching { Base64.getDecoder().decode(base64.orEmpty()) }.getOrNull() ?: return null
    if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var rate = 0
    var at = 12
    while (at + 8 <= bytes.size) {
        val id = String(bytes, at, 4)
        val size = buf.getInt(at + 4)
        if (id == "fmt ") rate = buf.getInt(at + 12)
        if (id == "data" && rate > 0) {
            val samples = ShortArray(minOf(size, bytes.size - at - 8) / 2) { buf.getShort(at + 8 + it * 2) }
            val frame = rate / 50
            val text = (0 until samples.size / frame).mapNotNull { f ->
                val peak = (f * frame until (f + 1) * frame).maxOf { abs(samples[it].toInt()) }
                if (peak < 60) null else ((peak / 120.0).roundToInt() - 1).toByte()
            }.toByteArray().toString(Charsets.UTF_8)
            return Heard(text.trim(), samples.size.toDouble() / rate)
        }
        at += 8 + size
    }
    return null
}

/** The words of a text as written (letters, digits, apostrophes). */
fun wordsOf(text: String): List<String> = Regex("[A-Za-z0-9']+").findAll(text).map { it.value }.toList()

/** How alike two words are, 0..1, from their edit distance, ignoring case. */
fun likeness(a: String, b: String): Double {
    val x = a.lowercase()
    val y = b.lowercase()
    var row = IntArray(y.length + 1) { it }
    for (i in 1..x.length) {
        val next = IntArray(y.length + 1).also { it[0] = i }
        for (j in 1..y.length) next[j] = minOf(row[j] + 1, next[j - 1] + 1, row[j - 1] + if (x[i - 1] == y[j - 1]) 0 else 1)
        row = next
    }
    return 1.0 - row[y.length].toDouble() / maxOf(x.length, y.length, 1)
}

/** Each word of the sentence with the heard word read for it (null: left out), and the heard words read for none. */
class Alignment(val pairs: List<Pair<String, String?>>, val extra: List<String>)

/** Lines up what was heard with the sentence, word by word, at the least cost (a changed word costs its unlikeness, a missing or extra one 1). */
fun align(sentence: List<String>, heard: List<String>): Alignment {
    val cost = Array(sentence.size + 1) { i -> DoubleArray(heard.size + 1) { j -> (i + j).toDouble() } }
    for (i in 1..sentence.size) for (j in 1..heard.size) {
        cost[i][j] = minOf(cost[i - 1][j] + 1, cost[i][j - 1] + 1, cost[i - 1][j - 1] + 1 - likeness(sentence[i - 1], heard[j - 1]))
    }
    val pairs = mutableListOf<Pair<String, String?>>()
    val extra = mutableListOf<String>()
    var i = sentence.size
    var j = heard.size
    while (i > 0 || j > 0) when {
        i > 0 && j > 0 && cost[i][j] == cost[i - 1][j - 1] + 1 - likeness(sentence[i - 1], heard[j - 1]) -> { pairs += sentence[--i] to heard[--j] }
        i > 0 && cost[i][j] == cost[i - 1][j] + 1 -> pairs += sentence[--i] to null
        else -> extra += heard[--j]
    }
    return Alignment(pairs.reversed(), extra.reversed())
}

fun Routes.speech() {
    post("doudou/voice/asr") {
        val started = System.currentTimeMillis()
        val heard = decodeSpeech(body.str("audio"))
        if (heard == null) plain(buildJsonObject { put("success", false); put("message", "无法识别这段音频") })
        else plain(buildJsonObject {
            put("success", true)
            put("text", heard.text)
            put("rawText", heard.text)
            put("duration", heard.seconds.roundToInt())
            put("costMs", System.currentTimeMillis() - started)
        })
    }

    post("doudou/tts") { JsonReply(501, buildJsonObject { put("code", 501); put("message", "服务端未配置该能力") }) }

    post("doudou/pronounce/evaluate") {
        val sentence = wordsOf(body.str("text").orEmpty())
        val heard = decodeSpeech(body.str("audioBase64"))
        when {
            sentence.isEmpty() -> fail(1001, "句子里没有可评测的英文单词")
            heard == null -> fail(1002, "无法识别这段音频")
            else -> {
                val a = align(sentence, wordsOf(heard.text))
                val read = a.pairs.filter { it.second != null }
                fun score(w: String, h: String?) = if (h == null) 0 else (100 * likeness(w, h)).roundToInt()
                val accuracy = if (read.isEmpty()) 0 else read.sumOf { (w, h) -> score(w, h) } / read.size
                val integrity = 100 * read.size / sentence.size
                // Extra words (repeats, false starts) break the flow.
                val fluency = if (read.isEmpty()) 0 else (100 - 20 * a.extra.size).coerceAtLeast(0)
                val tips = a.pairs.filter { (w, h) -> score(w, h) < 75 }.take(3).map { (w, h) ->
                    if (h == null) "漏读了 “$w”，再读一遍整句" else "“$w” 读成了 “$h”，听示范再读"
                }
                ok(buildJsonObject {
                    put("provider", "stub")
                    put("simulated", true)
                    put("overall", (accuracy * 0.5 + integrity * 0.3 + fluency * 0.2).roundToInt())
                    put("accuracy", accuracy)
                    put("fluency", fluency)
                    put("integrity", integrity)
                    put("words", JsonArray(a.pairs.map { (w, h) -> buildJsonObject { put("word", w); put("score", score(w, h)) } }))
                    put("tips", JsonArray(tips.map { JsonPrimitive(it) }))
                })
            }
        }
    }
}
