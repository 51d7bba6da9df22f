/*
 * Learning content and events of the stub backend (stand-in server, not the real service):
 * doudou/library/units (the library's units, level filter and limit), doudou/library/unit/{unitId}
 * (one unit with its words and sentences), both from stubs/data.json, and doudou/learning/event
 * (kept in the signed-in user's state, where stats, plans and reports count it).
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun LibraryUnit.brief(): JsonObject = buildJsonObject {
    put("unitId", unitId); put("level", level); put("grade", grade); put("unitNo", unitNo)
    put("title", title); put("topic", topic)
    put("wordCount", words.size); put("sentenceCount", sentences.size)
}

fun Routes.learn() {
    get("doudou/library/units") {
        val units = store.content.libraryUnits.filter { u -> query["level"].let { it.isNullOrBlank() || it == u.level } }
        val limit = query["limit"]?.toIntOrNull() ?: 100
        ok(buildJsonObject {
            put("units", JsonArray(units.take(limit).map { it.brief() }))
            put("total", units.size)
        })
    }

    get("doudou/library/unit/{unitId}") {
        val u = store.content.libraryUnits.firstOrNull { it.unitId == params["unitId"] }
        if (u == null) fail(404, "单元不存在") else ok(buildJsonObject {
            put("unit", u.brief())
            put("words", JsonArray(u.words.mapIndexed { i, w ->
                buildJsonObject {
                    put("wordId", w.wordId); put("seq", i + 1); put("word", w.word); put("phonetic", w.phonetic)
                    put("pos", w.pos); put("meaningCn", w.meaningCn); put("exampleSentence", w.exampleSentence)
                    put("nodeIds", JsonArray(w.nodeIds.map { JsonPrimitive(it) }))
                }
            }))
            put("sentences", JsonArray(u.sentences.mapIndexed { i, s ->
                buildJsonObject {
                    put("sentenceId", s.sentenceId); put("seq", i + 1); put("text", s.text)
                    put("wordCount", wordsOf(s.text).size); put("level", u.level); put("meaningCn", s.meaningCn)
                    put("nodeIds", JsonArray(s.nodeIds.map { JsonPrimitive(it) }))
                }
            }))
        })
    }

    post("doudou/learning/event") {
        val type = body.str("type")?.takeIf { it.isNotBlank() } ?: return@post fail(1001, "缺少事件类型")
        state.events += LearningEvent(type, body.str("refId"), body.int("minutes") ?: 0, body.double("score"), store.now())
        ok(buildJsonObject { put("recorded", state.events.size) })
    }
}
