/*
 * Mia's quizzes in the stub backend (stand-in server, not the real service). The chat stream's
 * quiz intent (ChatRoutes.kt) answers a question that asks for a quiz (测验, 出题 or quiz) with a
 * quiz event: one choice card per library word, its options the word's meaning among the meanings
 * of other library words. The words are those the question names, else those of the unit whose
 * topic it names, else those of the library's first unit. The answers stay on the server
 * (UserState.quizCards); mia/quiz-submit grades the answers against them, counts the unanswered
 * (stuck) cards, records a "quiz" learning event and returns what Mia says about the round.
 */
package stubs.server

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val asksForQuiz = Regex("测验|出题|quiz", RegexOption.IGNORE_CASE)

/** The chat stream's quiz intent: a short delta, then the quiz event; null when no quiz is asked for. */
fun Call.quizEvents(q: String): List<JsonObject>? {
    if (!asksForQuiz.containsMatchIn(q)) return null
    val all = store.content.libraryUnits.flatMap { u -> u.words.map { u to it } }
    val tokens = wordsOf(q).map { it.lowercase() }
    val unit = store.content.libraryUnits.firstOrNull { it.topic.lowercase() in tokens } ?: store.content.libraryUnits.first()
    val picked = all.filter { it.second.word.lowercase() in tokens }.ifEmpty { all.filter { it.first == unit } }
    val cards = picked.mapIndexed { i, (u, w) ->
        val k = all.indexOfFirst { it.second == w }
        val others = (1 until all.size).map { all[(k + it) % all.size].second.meaningCn }.filter { it != w.meaningCn }.distinct().take(3)
        IssuedCard(
            "quiz-${w.wordId}", "“${w.word}” 是什么意思？", others.toMutableList().apply { add(i % (size + 1), w.meaningCn) },
            w.meaningCn, "${w.word} ${w.phonetic}：${w.meaningCn}。例句：${w.exampleSentence}", listOf(u.title),
        ).also { state.quizCards[it.cardId] = it } to u.level
    }
    return deltas("我从词库里出了 ${cards.size} 道题，点下面的卡片开始做吧！") + buildJsonObject {
        put("type", "quiz")
        put("cards", JsonArray(cards.map { (c, level) ->
            buildJsonObject {
                put("cardId", c.cardId); put("prompt", c.prompt)
                put("options", JsonArray(c.options.map(::JsonPrimitive)))
                put("tags", JsonArray(c.tags.map(::JsonPrimitive))); put("difficulty", level)
            }
        }))
        put("total", cards.size)
        put("sourceIntent", "quiz")
    }
}

fun Routes.quiz() {
    post("mia/quiz-submit") {
        val answers = (body["answers"]?.jsonArray ?: emptyList()).map { it.jsonObject }
            .associate { it.str("cardId").orEmpty() to it.str("answer").orEmpty() }
        val stuck = body.strings("stuckCardIds").filter { it !in answers }
        val cards = (answers.keys + stuck).distinct().mapNotNull { state.quizCards[it] }
        if (cards.isEmpty()) return@post fail(404, "没有找到这些题卡，请重新出题")
        val right = cards.count { answers[it.cardId] == it.answer }
        val unanswered = cards.count { it.cardId !in answers }
        val wrong = cards.size - right - unanswered
        val costMs = body.long("costMs") ?: 0
        state.events += LearningEvent("quiz", null, (costMs / 60_000.0).roundToInt(), right * 100.0 / cards.size, store.now())
        val reply = (if (right == cards.size) "全部答对，太棒了！" else "这次答对了 $right / ${cards.size} 题。") +
            (if (wrong > 0) "答错的 $wrong 道看看解析，记一记。" else "") +
            (if (unanswered > 0) "还有 $unanswered 道没作答，下次大胆选一个吧！" else "")
        ok(buildJsonObject {
            put("results", JsonArray(cards.map { c ->
                buildJsonObject {
                    put("cardId", c.cardId); put("correct", answers[c.cardId] == c.answer); put("answer", c.answer)
                    put("explain", c.explain); put("tags", JsonArray(c.tags.map(::JsonPrimitive))); put("stuck", c.cardId !in answers)
                }
            }))
            put("summary", buildJsonObject { put("correct", right); put("total", cards.size) })
            put("miaReply", reply)
            put("guest", false)
            put("costMs", costMs)
        })
    }
}
