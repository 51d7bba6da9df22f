/*
 * The chat stream of the stub backend (stand-in server, not the real service), at MiaSseClient's
 * path doudou/agent/chat-stream: a text/event-stream of ChatEvent JSON. The reply is computed from
 * the question (and the images sent with it) by the first intent that takes it and sent as delta
 * events, then a done event; an empty question gets an error event instead.
 *
 * To answer a new kind of question, add an intent to `intents` before the general reply, which
 * takes every question. An intent returns the events to send before done, or null to pass.
 */
package stubs.server

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val intents: List<Call.(question: String) -> List<JsonObject>?> = listOf(
    { q -> imageReply(q)?.let(::deltas) },
    { q -> shadowFeedback(q)?.let(::deltas) },
    { q -> quizEvents(q) },
    { q -> deltas(generalReply(q)) },
)

fun Routes.chat() {
    post("doudou/agent/chat-stream") {
        val question = body.str("question")?.trim().orEmpty()
        if (question.isEmpty()) {
            StreamReply(sequenceOf(buildJsonObject { put("type", "error"); put("code", 400); put("message", "问题不能为空") }))
        } else {
            StreamReply((intents.firstNotNullOf { it(question) } + buildJsonObject { put("type", "done") }).asSequence())
        }
    }
}

/** A reply as delta events, a phrase each. */
fun deltas(text: String): List<JsonObject> = text.split(Regex("(?<=[，。！？；\\n])")).filter { it.isNotEmpty() }
    .map { buildJsonObject { put("type", "delta"); put("text", it) } }

/** Feedback on a shadow reading, whose prompt names the sentence (原句：) and what was heard (识别为：). */
private fun shadowFeedback(q: String): String? {
    val sentence = Regex("原句：(.*)").find(q)?.groupValues?.get(1) ?: return null
    val said = wordsOf(Regex("识别为：(.*)").find(q)?.groupValues?.get(1) ?: return null)
    if (said.isEmpty()) return "1) 没有听到你的朗读。\n2) 按住按钮，把整句大声读出来。"
    val a = align(wordsOf(sentence), said)
    val wrong = a.pairs.filter { (w, h) -> h != null && likeness(w, h) < 1.0 }
    val missed = a.pairs.filter { it.second == null }.map { it.first }
    val faults = wrong.map { (w, h) -> "“$w”读成了“$h”" } + missed.map { "漏读了“$it”" }
    return "1) " + (if (faults.isEmpty()) "没有读错单词，整句都读到了。" else faults.joinToString("，") + "。") + "\n2) " + when {
        missed.isNotEmpty() -> "把“${missed.first()}”补上，完整读一遍。"
        wrong.isNotEmpty() -> "先把“${wrong.minBy { (w, h) -> likeness(w, h!!) }.first}”读准，再连起来读。"
        a.extra.isNotEmpty() -> "多读了“${a.extra.joinToString(" ")}”，照原句读。"
        else -> "保持这个速度，句尾语调放稳。"
    }
}

/** Any other question: the library words it names, with their meaning and example, or an invitation to say it in English. */
private fun Call.generalReply(q: String): String {
    val known = wordsOf(q).mapNotNull { t -> store.content.libraryUnits.flatMap { it.words }.firstOrNull { it.word.equals(t, true) } }.distinct()
    return if (known.isEmpty()) "我听到你说：“$q”。试着用英语说一句，我来陪你练！"
    else known.joinToString("\n") { "“${it.word}”是“${it.meaningCn}”的意思。例句：${it.exampleSentence}" }
}

/** Colours a picture is named by: English (a colour keyword of the knowledge graph where it has one), Chinese, RGB. */
private val colours = listOf(
    Triple("red", "红色", 0xFF0000), Triple("green", "绿色", 0x008000), Triple("blue", "蓝色", 0x0000FF),
    Triple("yellow", "黄色", 0xFFFF00), Triple("white", "白色", 0xFFFFFF), Triple("black", "黑色", 0x000000),
    Triple("gray", "灰色", 0x808080),
)

/**
 * A photo sent with the question (base64 JPEG/PNG): no text can be read from it here, so each image
 * is described by its size and its main colour (the named colour nearest its mean pixel), and the
 * child is asked for a clearer shot. A question asking for 批改 gets the correction wording.
 */
private fun Call.imageReply(q: String): String? {
    val images = body.strings("images").ifEmpty { return null }
    val lines = images.mapIndexed { i, b64 ->
        val img = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))) }.getOrNull()
            ?: return@mapIndexed "第 ${i + 1} 张图片无法读取。"
        val step = maxOf(1, maxOf(img.width, img.height) / 64)
        val px = (0 until img.height step step).flatMap { y -> (0 until img.width step step).map { x -> img.getRGB(x, y) } }
        val mean = (0..2).map { k -> px.sumOf { (it shr (16 - 8 * k)) and 0xFF } / px.size }
        val (en, cn) = colours.minBy { (_, _, c) -> (0..2).sumOf { k -> ((c shr (16 - 8 * k)) and 0xFF).let { (it - mean[k]) * (it - mean[k]) } } }
        "第 ${i + 1} 张图片 ${img.width}×${img.height}，画面主要是$cn（$en）。"
    }
    val ask = if ("批改" in q) "没有找到可以批改的英文句子，把作业放平拍清楚再试一次。" else "图片里没有找到英文文字，对准课本上的句子拍清楚再试一次。"
    return lines.joinToString("\n") + "\n" + ask
}
