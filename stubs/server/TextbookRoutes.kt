/*
 * Textbook sync and learner card of the stub backend (stand-in server, not the real service):
 * doudou/textbook/editions, doudou/textbook/alignment, doudou/progress/anchor (GET, PUT) and
 * doudou/learner/card (GET, PUT). The alignment comes from stubs/data.json's "textbook"; the card
 * and the anchor are the signed-in user's own (UserState.learnerCard, UserState.anchor).
 */
package stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Where a day stands in the school year: terms start on 1 March and 1 September and run 20 weeks. */
private class Semester(val key: String, val start: LocalDate, val stage: String, val weekNo: Int?)

private fun semesterOf(day: LocalDate): Semester {
    val start = listOf(LocalDate.of(day.year, 9, 1), LocalDate.of(day.year, 3, 1), LocalDate.of(day.year - 1, 9, 1))
        .filter { !it.isAfter(day) }.max()
    val week = (ChronoUnit.DAYS.between(start, day) / 7 + 1).toInt()
    val nextStart = if (start.monthValue == 9) LocalDate.of(start.year + 1, 3, 1) else LocalDate.of(start.year, 9, 1)
    val stage = when {
        week <= 2 -> "opening"
        week in 9..10 -> "midterm"
        week in 17..20 -> "final"
        week > 20 -> if (ChronoUnit.DAYS.between(day, nextStart) <= 14) "pre_term" else "holiday"
        else -> "regular"
    }
    return Semester("${start.year}-${if (start.monthValue == 9) "autumn" else "spring"}", start, stage, week.takeIf { it <= 20 })
}

private fun Anchor.toJson(userId: Long) = buildJsonObject {
    put("userId", userId.toString())
    put("editionKey", editionKey); put("grade", grade); put("term", term); put("unitNo", unitNo)
    doudouUnitId?.let { put("doudouUnitId", it) }
    put("nodeIds", JsonArray(nodeIds.map(::JsonPrimitive)))
    put("anchorSource", anchorSource); put("updatedAt", updatedAt)
}

fun Routes.textbook() {
    get("doudou/textbook/editions") {
        val tb = store.content.textbook
        ok(buildJsonObject {
            put("editions", JsonArray(tb.editions))
            put("terms", JsonArray(tb.terms.map(::JsonPrimitive)))
            put("topics", JsonArray(tb.topics.map(::JsonPrimitive)))
            put("copyright", tb.copyright)
        })
    }

    // The units of one edition, grade and term. Units with no library unit are left out and
    // counted; printed units split into several parts are listed as split groups.
    get("doudou/textbook/alignment") {
        val edition = store.content.textbook.editions.firstOrNull { it.str("key") == query["edition"] }
        val grade = query["grade"].orEmpty()
        val term = query["term"].orEmpty()
        state.alignedBook = Triple(query["edition"].orEmpty(), grade, term)
        val book = store.content.textbook.units
            .filter { it.edition == query["edition"] && it.grade == grade && it.term == term }.sortedBy { it.unitNo }
        val (shown, hidden) = book.partition { it.doudouUnitId.isNotBlank() }
        ok(buildJsonObject {
            put("ready", shown.isNotEmpty())
            when {
                edition == null -> put("reason", "没有这个教材版本")
                shown.isEmpty() -> put("reason", "$grade$term 还没有对齐好的单元")
            }
            if (edition != null && edition.str("status") != "ready") edition.str("note")?.let { put("notice", it) }
            put("units", JsonArray(shown.map { json.encodeToJsonElement(TextbookUnit.serializer(), it) }))
            put("hidden", buildJsonObject {
                put("count", hidden.size)
                if (hidden.isNotEmpty()) put("explain", "第 ${hidden.joinToString("、") { "${it.unitNo}" }} 单元暂时没有对应的 Mia 素材，先不显示")
            })
            put("splitUnitGroups", JsonArray(book.groupBy { it.printedNo }.values.filter { it.size > 1 }.flatten().map { u ->
                buildJsonObject {
                    put("grade", u.grade); put("term", u.term); put("printedNo", u.printedNo)
                    put("unitNo", u.unitNo); put("doudouUnitId", u.doudouUnitId)
                }
            }))
        })
    }

    get("doudou/progress/anchor") {
        val a = state.anchor
        ok(buildJsonObject {
            put("ready", a != null)
            if (a != null) put("anchor", a.toJson(me.id))
            else { put("reason", "还没有设置教材进度"); put("notice", "在教材同步里给正在学的单元点「设为进度」。") }
        })
    }

    // The unit is the one numbered unitNo that maps to doudouUnitId, in the learner card's book
    // when that has it, else in the book of the latest alignment query (the one on screen when
    // 设为进度 is tapped), else the first such unit; without an id, unitNo of the learner card's book.
    put("doudou/progress/anchor") {
        val unitNo = body.int("unitNo") ?: 0
        val id = body.str("doudouUnitId")?.takeIf { it.isNotBlank() }
        val card = state.learnerCard
        fun inCard(u: TextbookUnit) = card != null && u.edition == card.editionKey && u.grade == card.grade && u.term == card.term
        fun inAligned(u: TextbookUnit) = state.alignedBook == Triple(u.edition, u.grade, u.term)
        val unit = if (id == null) store.content.textbook.units.firstOrNull { inCard(it) && it.unitNo == unitNo }
        else store.content.textbook.units.filter { it.unitNo == unitNo && it.doudouUnitId == id }
            .let { m -> m.firstOrNull(::inCard) ?: m.firstOrNull(::inAligned) ?: m.firstOrNull() }
        if (unit == null) fail(1102, if (id == null && card == null) "请先完成学习规划" else "找不到这个单元")
        else {
            val lib = store.content.libraryUnits.firstOrNull { it.unitId == unit.doudouUnitId }
            val nodeIds = body.strings("nodeIds").ifEmpty {
                lib?.let { l -> (l.words.flatMap { it.nodeIds } + l.sentences.flatMap { it.nodeIds }).distinct() }.orEmpty()
            }
            state.anchor = Anchor(unit.edition, unit.grade, unit.term, unit.unitNo, unit.doudouUnitId.ifBlank { null },
                nodeIds, body.str("anchorSource") ?: "manual", Instant.ofEpochMilli(store.now()).toString())
            ok(state.anchor!!.toJson(me.id))
        }
    }

    get("doudou/learner/card") {
        val c = state.learnerCard
        val sem = semesterOf(today())
        ok(buildJsonObject {
            put("ready", c != null)
            put("stage", sem.stage)
            sem.weekNo?.let { put("weekNo", it) }
            put("semesterStart", sem.start.toString()); put("semesterKey", sem.key)
            if (c != null) put("card", buildJsonObject {
                put("userId", me.id.toString())
                put("editionKey", c.editionKey); put("grade", c.grade); put("term", c.term)
                put("stage", sem.stage); put("stageSource", "auto")
                sem.weekNo?.let { put("weekNo", it) }
                put("firstSetupAt", c.firstSetupAt)
            })
        })
    }

    // Saved only for an edition that exists, one of its grades and a known term.
    put("doudou/learner/card") {
        val edition = store.content.textbook.editions.firstOrNull { it.str("key") == body.str("editionKey") }
        val grade = body.str("grade").orEmpty()
        val term = body.str("term").orEmpty()
        if (edition == null || grade !in edition.strings("grades") || term !in store.content.textbook.terms) {
            fail(1101, "没有这个教材版本、年级或册次")
        } else {
            val first = state.learnerCard?.firstSetupAt ?: Instant.ofEpochMilli(store.now()).toString()
            state.learnerCard = LearnerCard(edition.str("key")!!, grade, term, first)
            ok(buildJsonObject { put("ready", true) })
        }
    }
}
