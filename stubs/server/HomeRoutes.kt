/*
 * Home of the stub backend (stand-in server, not the real service): doudou/stats,
 * doudou/plan/today, doudou/kgraph and doudou/progress/next-preview, each computed from the
 * signed-in user's own state (learning events, errors, SRS items, node practice, anchor).
 */
package stubs.server

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Mastery of a node nobody has practised yet; practice and errors move it from here. */
const val START_MASTERY = 50
/** Below this a practised node counts as a weak point. */
const val WEAK_BELOW = 60

/**
 * The home routes compute stats, today's plan, the graph and the next-unit preview from the
 * signed-in user's state on each request, and none of them writes that state. A node's mastery is
 * START_MASTERY until the user has a record for it, and a weak node is one with practice or errors
 * whose mastery is under WEAK_BELOW. Days use the JVM's default time zone, and weeks start on
 * Monday. The plan lists due reviews, then up to two weak nodes, then one new unit: the first unit
 * after the anchor, or else the first library unit with no read_aloud event.
 */
fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
fun today(): LocalDate = LocalDate.now()
fun weekStart(): LocalDate = today().with(DayOfWeek.MONDAY)

fun UserState.todayEvents() = events.filter { dayOf(it.at) == today() }

/** Errors and SRS items whose review time has come. */
fun UserState.dueErrors(now: Long) = errors.filter { !it.graduated && it.nextReviewAt <= now }
fun UserState.dueSrs(now: Long) = srs.values.filter { it.stage >= 0 && it.dueAt <= now }

fun UserState.mastery(nodeId: String): Int = nodes[nodeId]?.mastery ?: START_MASTERY

/** Practised (or erred) nodes under WEAK_BELOW, weakest first. */
fun Call.weakNodes(): List<KnowledgeNode> = store.content.knowledgeNodes
    .filter { n -> state.nodes[n.id]?.let { (it.total > 0 || it.errors > 0) && it.mastery < WEAK_BELOW } == true }
    .sortedBy { state.mastery(it.id) }

/** The aligned units after the user's anchor, in the anchor's edition, grade and term. */
fun Call.unitsAfterAnchor(): List<TextbookUnit> {
    val a = state.anchor ?: return emptyList()
    return store.content.textbook.units
        .filter { it.edition == a.editionKey && it.grade == a.grade && it.term == a.term && it.unitNo > a.unitNo }
        .sortedBy { it.unitNo }
}

fun Routes.home() {
    get("doudou/stats") {
        val now = store.now()
        val todays = state.todayEvents()
        val week = state.events.filter { !dayOf(it.at).isBefore(weekStart()) }
        ok(buildJsonObject {
            put("todayMinutes", todays.sumOf { it.minutes })
            put("todayEvents", todays.size)
            put("weekMinutesByType", JsonObject(week.groupBy { it.type }.mapValues { (_, e) -> JsonPrimitive(e.sumOf { it.minutes }) }))
            put("errorCount", state.errors.count { !it.graduated })
            put("dueReviews", state.dueErrors(now).size + state.dueSrs(now).size)
            put("graduated", state.errors.count { it.graduated })
            put("tasks", buildJsonArray {
                add(task("minutes", "今日学习", 15, todays.sumOf { it.minutes }, "分钟"))
                add(task("read_aloud", "跟读句子", 5, todays.count { it.type == "read_aloud" }, "句"))
                add(task("review", "复习到期", maxOf(1, state.dueErrors(now).size), todays.count { it.type == "review" }, "题"))
            })
            put("weakNodes", JsonArray(weakNodes().map { n ->
                val p = state.nodes.getValue(n.id)
                buildJsonObject {
                    put("nodeId", n.id); put("mastery", p.mastery)
                    put("practiceTotal", p.total); put("practiceCorrect", p.correct)
                }
            }))
        })
    }

    get("doudou/plan/today") {
        val now = store.now()
        val todays = state.todayEvents()
        val minutes = query["minutes"]?.toIntOrNull() ?: 15
        data class Item(val kind: String, val itemId: String?, val unitId: String?, val target: Int, val done: Int, val estSeconds: Int)
        val items = mutableListOf<Item>()
        val due = state.dueErrors(now).size + state.dueSrs(now).size
        if (due > 0) items += Item("review", null, null, due, todays.count { it.type == "review" || it.type == "srs" }, due * 30)
        weakNodes().take(2).forEach { n ->
            items += Item("weak_practice", n.id, null, 3, todays.count { it.type == "practice" && it.refId == n.id }, 120)
        }
        val next = unitsAfterAnchor().firstOrNull()?.doudouUnitId?.takeIf { it.isNotBlank() }
            ?: store.content.libraryUnits.firstOrNull { u -> state.events.none { it.type == "read_aloud" && it.refId == u.unitId } }?.unitId
        if (next != null) items += Item("new_content", null, next, 5, todays.count { it.type == "read_aloud" && it.refId == next }, 300)
        val done = items.count { it.done >= it.target }
        ok(buildJsonObject {
            put("planId", "plan-${me.id}-${today()}")
            put("planDate", today().toString())
            put("targetMinutes", minutes)
            put("itemsTotal", items.size)
            put("itemsDone", done)
            put("status", if (items.isNotEmpty() && done == items.size) "done" else "active")
            put("generated", true)
            put("items", JsonArray(items.mapIndexed { i, it ->
                buildJsonObject {
                    put("seq", i + 1); put("kind", it.kind)
                    it.itemId?.let { id -> put("itemId", id) }
                    it.unitId?.let { id -> put("unitId", id) }
                    put("target", it.target); put("done", minOf(it.done, it.target))
                    put("status", if (it.done >= it.target) "done" else "todo")
                    put("estSeconds", it.estSeconds)
                }
            }))
        })
    }

    get("doudou/kgraph") {
        ok(buildJsonObject {
            put("nodes", JsonArray(store.content.knowledgeNodes.map { n ->
                buildJsonObject {
                    put("id", n.id); put("name", n.name); put("layer", n.layer)
                    put("difficulty", n.difficulty); put("desc", n.desc)
                    put("mastery", state.mastery(n.id)); put("errorCount", state.nodes[n.id]?.errors ?: 0)
                    put("x", n.x); put("y", n.y)
                }
            }))
            put("edges", JsonArray(store.content.knowledgeEdges.map { e ->
                buildJsonObject { put("from", e.from); put("to", e.to); put("type", e.type) }
            }))
            put("weak", JsonArray(weakNodes().map { n ->
                buildJsonObject {
                    put("id", n.id); put("name", n.name)
                    put("mastery", state.mastery(n.id)); put("errorCount", state.nodes[n.id]?.errors ?: 0)
                }
            }))
            put("updatedAt", store.now())
        })
    }

    get("doudou/progress/next-preview") {
        val a = state.anchor
        val next = unitsAfterAnchor()
        ok(buildJsonObject {
            put("ready", a != null)
            if (a == null) put("reason", "还没有设置教材进度")
            next.firstOrNull()?.let { put("nextUnit", it.unitNo) }
            put("units", JsonArray(next.take(3).map { u ->
                buildJsonObject {
                    put("unitNo", u.unitNo)
                    if (u.doudouUnitId.isNotBlank()) put("doudouUnitId", u.doudouUnitId)
                    put("topic", u.topic)
                }
            }))
            if (a != null && next.isEmpty()) put("notice", "本册已学完")
        })
    }
}

private fun task(key: String, title: String, target: Int, done: Int, unit: String) = buildJsonObject {
    put("key", key); put("title", title); put("target", target); put("done", done); put("unit", unit)
}
