/*
 * Word library and review enrolment of the stub backend (stand-in server, not the real service):
 * doudou/library/items lists the words or sentences of the library units in stubs/data.json
 * (level and keyword filters, offset paging); doudou/srs/enroll puts a word or sentence into the
 * user's review queue and doudou/srs/enrolled lists what is there.
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Every library word with the unit it belongs to. */
fun Content.words(): List<Pair<LibraryUnit, Word>> = libraryUnits.flatMap { u -> u.words.map { u to it } }

/** The library word spelt like this, ignoring case. */
fun Content.word(text: String): Pair<LibraryUnit, Word>? = words().firstOrNull { it.second.word.equals(text.trim(), ignoreCase = true) }

/** Queues an item for review, due now, unless it is queued already. */
fun UserState.enroll(itemType: String, itemId: String, unitId: String?, source: String, now: Long): SrsItem =
    srs.getOrPut("$itemType:$itemId") { SrsItem(itemType, itemId, unitId, source, dueAt = now) }

fun Routes.library() {
    get("doudou/library/items") {
        val type = query["type"] ?: "word"
        val level = query["level"]?.takeIf { it.isNotBlank() }
        val keyword = query["keyword"]?.trim()?.takeIf { it.isNotEmpty() }
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val units = store.content.libraryUnits.filter { level == null || it.level == level }
        val items = when (type) {
            "word" -> units.flatMap { u ->
                u.words.map { w ->
                    buildJsonObject {
                        put("itemType", "word"); put("ref", w.wordId); put("unitId", u.unitId)
                        put("text", w.word); put("phonetic", w.phonetic); put("meaningCn", w.meaningCn)
                        put("nodeIds", JsonArray(w.nodeIds.map(::JsonPrimitive)))
                        put("tags", JsonArray(listOf(w.pos, u.topic).filter { it.isNotBlank() }.map(::JsonPrimitive)))
                    }
                }
            }
            "sentence" -> units.flatMap { u ->
                u.sentences.map { s ->
                    buildJsonObject {
                        put("itemType", "sentence"); put("ref", s.sentenceId); put("unitId", u.unitId)
                        put("text", s.text); put("meaningCn", s.meaningCn)
                        put("nodeIds", JsonArray(s.nodeIds.map(::JsonPrimitive)))
                        put("tags", JsonArray(listOf(JsonPrimitive(u.topic))))
                    }
                }
            }
            else -> return@get fail(400, "type 只能是 word 或 sentence")
        }.filter { keyword == null || it.str("text")!!.contains(keyword, true) || it.str("meaningCn")!!.contains(keyword) }
        val page = items.drop(offset).take(limit)
        ok(buildJsonObject {
            put("items", JsonArray(page)); put("total", items.size); put("returned", page.size)
            put("offset", offset); put("limit", limit); put("type", type); put("keyword", keyword)
        })
    }

    post("doudou/srs/enroll") {
        val type = body.str("itemType").orEmpty()
        val id = body.str("itemId").orEmpty()
        val unit = store.content.libraryUnits.firstOrNull { u ->
            if (type == "word") u.words.any { it.wordId == id } else type == "sentence" && u.sentences.any { it.sentenceId == id }
        }
        if (unit == null) return@post fail(404, "条目不存在")
        val fresh = "$type:$id" !in state.srs
        state.enroll(type, id, body.str("unitId") ?: unit.unitId, body.str("source") ?: "manual", store.now())
        ok(buildJsonObject { put("itemType", type); put("itemId", id); put("enrolled", true); put("created", fresh) })
    }

    get("doudou/srs/enrolled") {
        val type = query["type"] ?: "sentence"
        ok(buildJsonObject {
            put("type", type)
            put("ids", JsonArray(state.srs.values.filter { it.itemType == type }.map { JsonPrimitive(it.itemId) }))
        })
    }
}
