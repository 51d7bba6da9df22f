/*
 * Error book and spaced review of the stub backend (stand-in server, not the real service):
 * doudou/error/upload, doudou/error/list, DELETE doudou/error/{id}, doudou/review/due,
 * doudou/review/result, doudou/srs/due, doudou/srs/submit and doudou/srs/summary, over the
 * signed-in user's errors and SRS items. Errors and SRS items climb the same ladder of intervals:
 * a right answer moves one step on, a wrong one goes back to the first step, and a right answer on
 * the last step graduates the item (an SRS item then leaves the schedule with stage -1).
 */
package stubs.server

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Days until the next review, by stage. */
val REVIEW_INTERVALS = listOf(1, 2, 4, 7, 15, 30)
/** How far one linked error lowers a knowledge node's mastery. */
const val ERROR_STEP = 10
private const val DAY = 86_400_000L

/** One answer on the ladder: the new stage, the days to the next review (0 once graduated), graduated. */
private class Step(val stage: Int, val intervalDays: Int, val graduated: Boolean)

private fun step(stage: Int, correct: Boolean): Step {
    val next = if (correct) stage + 1 else 0
    val graduated = next >= REVIEW_INTERVALS.size
    return Step(next, if (graduated) 0 else REVIEW_INTERVALS[next], graduated)
}

private fun moved(mastery: Int, correct: Boolean) = (mastery + if (correct) 15 else -10).coerceIn(0, 100)

/** Knowledge nodes whose name, or one of whose keywords as a whole word, occurs in the text. */
private fun Call.nodesIn(text: String): List<String> = store.content.knowledgeNodes.filter { n ->
    text.contains(n.name, ignoreCase = true) ||
        n.keywords.any { Regex("(?<![A-Za-z'])${Regex.escape(it)}(?![A-Za-z'])", RegexOption.IGNORE_CASE).containsMatchIn(text) }
}.map { it.id }

private fun ErrorEntry.toJson() = buildJsonObject {
    put("errorId", id); put("type", type); put("text", text)
    unitId?.let { put("unitId", it) }
    put("nodeIds", JsonArray(nodeIds.map(::JsonPrimitive)))
    put("mastery", mastery); put("stage", stage)
    put("reviewCount", reviewCount); put("correctCount", correctCount)
    put("nextReviewAt", nextReviewAt); put("graduated", graduated); put("createdAt", createdAt)
}

/** An SRS item with the word or sentence it stands for. */
private fun Call.srsJson(s: SrsItem): JsonObject = buildJsonObject {
    put("itemType", s.itemType); put("itemId", s.itemId)
    s.unitId?.let { put("unitId", it) }
    put("stage", s.stage); put("dueAt", Instant.ofEpochMilli(s.dueAt).toString())
    put("reviewCount", s.reviewCount); put("wrongCount", s.wrongCount); put("mastery", s.mastery)
    val units = store.content.libraryUnits
    if (s.itemType == "word") units.flatMap { it.words }.firstOrNull { it.wordId == s.itemId }?.let {
        put("word", it.word); put("phonetic", it.phonetic); put("meaningCn", it.meaningCn)
    }
    if (s.itemType == "sentence") units.flatMap { it.sentences }.firstOrNull { it.sentenceId == s.itemId }?.let {
        put("text", it.text); put("meaningCn", it.meaningCn)
    }
}

fun Routes.review() {
    post("doudou/error/upload") {
        val text = body.str("text")?.trim().orEmpty()
        if (text.isEmpty()) return@post fail(400, "错题内容不能为空")
        val given = body.strings("nodeIds")
        val nodeIds = given.ifEmpty { nodesIn(text) }
        val now = store.now()
        val e = ErrorEntry(store.nextId(), body.str("type") ?: "other", text, body.str("imageBase64"),
            body.str("unitId"), nodeIds, now, nextReviewAt = now)
        state.errors += e
        nodeIds.forEach { id ->
            val p = state.nodes.getOrPut(id) { NodePractice(START_MASTERY) }
            p.errors++
            p.mastery = (p.mastery - ERROR_STEP).coerceAtLeast(0)
        }
        ok(buildJsonObject {
            put("errorId", e.id); put("nodeIds", JsonArray(nodeIds.map(::JsonPrimitive)))
            put("inferred", given.isEmpty()); put("item", e.toJson())
        })
    }

    get("doudou/error/list") {
        val type = query["type"]?.takeIf { it.isNotBlank() }
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val all = state.errors.filter { type == null || it.type == type }.sortedByDescending { it.createdAt }
        ok(buildJsonObject {
            put("list", JsonArray(all.drop((page - 1) * size).take(size).map { it.toJson() }))
            put("total", all.size); put("page", page); put("pageSize", size)
        })
    }

    delete("doudou/error/{id}") {
        val id = params["id"]?.toLongOrNull()
        if (!state.errors.removeIf { it.id == id }) fail(404, "错题不存在")
        else ok(buildJsonObject { put("deleted", true); put("errorId", id) })
    }

    get("doudou/review/due") {
        val due = state.dueErrors(store.now()).sortedBy { it.nextReviewAt }
        ok(buildJsonObject {
            put("list", JsonArray(due.take(query["limit"]?.toIntOrNull() ?: 20).map { it.toJson() }))
            put("intervals", JsonArray(REVIEW_INTERVALS.map(::JsonPrimitive)))
            put("count", due.size)
        })
    }

    post("doudou/review/result") {
        val e = state.errors.firstOrNull { it.id == body.long("errorId") } ?: return@post fail(404, "错题不存在")
        val correct = body.bool("correct") ?: return@post fail(400, "缺少 correct")
        val now = store.now()
        val s = step(e.stage, correct)
        e.stage = s.stage; e.graduated = s.graduated
        e.mastery = if (s.graduated) 100 else moved(e.mastery, correct)
        e.nextReviewAt = now + s.intervalDays * DAY
        e.reviewCount++
        if (correct) e.correctCount++
        state.events += LearningEvent("review", e.id.toString(), 0, if (correct) 100.0 else 0.0, now)
        ok(buildJsonObject {
            put("errorId", e.id); put("correct", correct); put("mastery", e.mastery); put("stage", e.stage)
            put("nextReviewAt", e.nextReviewAt); put("intervalDays", s.intervalDays); put("graduated", s.graduated)
        })
    }

    get("doudou/srs/due") {
        val type = query["type"]?.takeIf { it.isNotBlank() }
        val due = state.dueSrs(store.now()).filter { type == null || it.itemType == type }.sortedBy { it.dueAt }
        ok(buildJsonObject { put("items", JsonArray(due.take(query["limit"]?.toIntOrNull() ?: 50).map { srsJson(it) })) })
    }

    post("doudou/srs/submit") {
        val item = state.srs["${body.str("itemType")}:${body.str("itemId")}"]?.takeIf { it.stage >= 0 }
            ?: return@post fail(404, "条目不在复习计划里")
        val correct = body.bool("correct") ?: return@post fail(400, "缺少 correct")
        val now = store.now()
        val s = step(item.stage, correct)
        item.stage = if (s.graduated) -1 else s.stage
        item.mastery = if (s.graduated) 100 else moved(item.mastery, correct)
        item.dueAt = now + s.intervalDays * DAY
        item.reviewCount++
        if (!correct) item.wrongCount++
        state.events += LearningEvent("srs", "${item.itemType}:${item.itemId}", 0, if (correct) 100.0 else 0.0, now)
        ok(buildJsonObject {
            put("stage", item.stage); put("mastery", item.mastery)
            put("nextReviewAt", Instant.ofEpochMilli(item.dueAt).toString())
            put("intervalDays", s.intervalDays); put("graduated", s.graduated)
        })
    }

    get("doudou/srs/summary") {
        val due = state.dueSrs(store.now())
        ok(buildJsonObject {
            listOf("word", "sentence", "exercise").forEach { t ->
                val all = state.srs.values.filter { it.itemType == t }
                put(t, buildJsonObject {
                    put("total", all.size); put("graduated", all.count { it.stage < 0 })
                    put("due", due.count { it.itemType == t })
                })
            }
        })
    }
}
