/*
 * The user's word ledger in the stub backend (stand-in server, not the real service):
 * doudou/my/words lists, adds (and queues for review when the library knows the word), removes,
 * stars and rebuilds it from the user's errors and learning events.
 */
package stubs.server

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun MyWord.toJson() = buildJsonObject {
    put("id", id); put("word", word); put("word_id", wordId); put("phonetic", phonetic)
    put("meaning_cn", meaningCn); put("unitId", unitId); put("source", source); put("star", star)
    put("createdAt", Instant.ofEpochMilli(createdAt).toString())
    put("lastSeenAt", Instant.ofEpochMilli(lastSeenAt).toString())
}

private fun UserState.myWord(word: String) = myWords.firstOrNull { it.word.equals(word.trim(), ignoreCase = true) }

private class Met(val unit: LibraryUnit, val word: Word, val source: String, val at: Long)

/** The library words the user met in errors and in learning (events naming a unit, word or node). */
private fun Call.metWords(): List<Met> {
    val words = store.content.words()
    val inErrors = state.errors.flatMap { e ->
        words.filter { (_, w) -> Regex("\\b${Regex.escape(w.word)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(e.text) }
            .map { (u, w) -> Met(u, w, "error", e.createdAt) }
    }
    val inLearning = state.events.filter { it.refId != null }.flatMap { ev ->
        words.filter { (u, w) -> u.unitId == ev.refId || w.wordId == ev.refId || ev.refId in w.nodeIds }
            .map { (u, w) -> Met(u, w, "learn", ev.at) }
    }
    // An error outranks learning as the source; the word was last seen at its latest meeting.
    return (inErrors + inLearning).groupBy { it.word.wordId }.values.map { ms -> Met(ms[0].unit, ms[0].word, ms[0].source, ms.maxOf { it.at }) }
}

fun Routes.myWords() {
    get("doudou/my/words") {
        val source = query["source"]?.takeIf { it.isNotBlank() }
        val keyword = query["keyword"]?.trim()?.takeIf { it.isNotEmpty() }
        val star = query["star"]?.toIntOrNull()
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val hits = state.myWords.filter {
            (source == null || it.source == source) && (star == null || it.star == star) &&
                (keyword == null || it.word.contains(keyword, true) || it.meaningCn.contains(keyword))
        }.sortedByDescending { it.lastSeenAt }
        ok(buildJsonObject {
            put("list", JsonArray(hits.drop((page - 1) * size).take(size).map { it.toJson() }))
            put("total", hits.size)
            put("filtered", source != null || keyword != null || star != null)
            put("sources", JsonObject(state.myWords.groupingBy { it.source }.eachCount().mapValues { JsonPrimitive(it.value) }))
        })
    }

    post("doudou/my/words") {
        val text = body.str("word")?.trim().orEmpty()
        if (text.isEmpty()) return@post fail(400, "单词不能为空")
        val lib = store.content.word(text)
        val existing = state.myWord(text)
        val word = existing ?: MyWord(
            store.nextId(), text, lib?.second?.wordId,
            body.str("phonetic") ?: lib?.second?.phonetic.orEmpty(),
            body.str("meaning_cn") ?: lib?.second?.meaningCn.orEmpty(),
            lib?.first?.unitId, "manual", store.now(),
        ).also { state.myWords += it }
        // Only a word the library knows can be reviewed: the review queue holds library ids.
        val wordId = word.wordId
        if (wordId != null) state.enroll("word", wordId, word.unitId, "my_words", store.now())
        ok(buildJsonObject {
            put("word", word.word); put("written", existing == null)
            if (existing != null) put("reason", "already_exists")
            put("enrolled", wordId != null)
            if (wordId == null) put("srs_reason", "no_word_id") else put("srs_item_id", wordId)
            put("total", state.myWords.size)
        })
    }

    delete("doudou/my/words/{word}") {
        val n = state.myWords.count { it.word.equals(params.getValue("word").trim(), ignoreCase = true) }
        state.myWords.removeAll { it.word.equals(params.getValue("word").trim(), ignoreCase = true) }
        ok(buildJsonObject { put("word", params["word"]); put("removed", n > 0); put("affectedRows", n) })
    }

    post("doudou/my/words/star") {
        val w = state.myWord(body.str("word").orEmpty())
        val star = if (body.int("star") == 1) 1 else 0
        w?.star = star
        ok(buildJsonObject { put("word", body.str("word")); put("star", star); put("updated", w != null) })
    }

    post("doudou/my/words/rebuild") {
        // Manual words stay; the learnt and erred ones are gathered again, keeping their stars.
        val before = state.myWords.toList()
        val stars = before.associate { it.word.lowercase() to it.star }
        state.myWords.retainAll { it.source == "manual" }
        for (m in metWords()) {
            if (state.myWord(m.word.word) != null) continue
            state.myWords += MyWord(store.nextId(), m.word.word, m.word.wordId, m.word.phonetic, m.word.meaningCn, m.unit.unitId,
                m.source, store.now(), star = stars[m.word.word.lowercase()] ?: 0, lastSeenAt = m.at)
        }
        ok(buildJsonObject { put("total", state.myWords.size); put("added", state.myWords.count { m -> before.none { it.word == m.word } }) })
    }
}
