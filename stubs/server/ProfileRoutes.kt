/*
 * Profile, parent settings and notices of the stub backend (stand-in server, not the real
 * service): doudou/profile/summary, doudou/parent/settings (GET, PUT), notifications and
 * notifications/read. Notices come from stubs/data.json; which ones are read is kept per user.
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What a parent has not set yet; the app leaves these keys out when it sends the same values. */
private val parentDefaults = buildJsonObject {
    put("dailyLimitMinutes", 60)
    put("allowAfter21", false)
    put("allowAiChat", true)
    put("allowPay", false)
}

fun Call.unreadNotices(): List<Notice> = store.content.notices.filter { it.id !in state.readNotices }

fun Routes.profile() {
    get("doudou/profile/summary") {
        val card = state.learnerCard
        val edition = card?.let { c -> store.content.textbook.editions.firstOrNull { it.str("key") == c.editionKey }?.str("name") }
        // Student numbers and classes come from a school's back office, which this server has not.
        val missing = listOfNotNull(
            "studentNo" to "学号由学校后台提供",
            ("grade" to "还没有设置学习卡").takeIf { card == null },
            ("subjectVersion" to "还没有选择教材版本").takeIf { edition == null },
            "class" to "还没有加入班级",
        )
        val unread = unreadNotices()
        ok(buildJsonObject {
            put("profile", buildJsonObject {
                put("nickname", me.name)
                put("studentNo", null as String?)
                put("grade", card?.grade)
                put("subjectVersion", edition)
            })
            put("class", buildJsonObject {
                put("available", false)
                put("source", "none")
                put("missingReason", "还没有加入班级，班级由学校后台开通")
            })
            put("notices", buildJsonObject {
                put("unread", unread.size)
                put("byType", JsonObject(unread.groupingBy { it.type }.eachCount().mapValues { JsonPrimitive(it.value) }))
            })
            put("audio", buildJsonObject {
                put("rate", 1.0)
                put("accent", "en-US")
                put("accentOptions", buildJsonArray { add(JsonPrimitive("en-US")); add(JsonPrimitive("en-GB")) })
                put("persisted", false)
            })
            put("missing", JsonArray(missing.map { (field, reason) -> buildJsonObject { put("field", field); put("reason", reason) } }))
            put("placeholderCount", missing.size)
        })
    }

    get("doudou/parent/settings") { ok(state.parentSettings ?: parentDefaults) }

    put("doudou/parent/settings") {
        val saved = JsonObject(parentDefaults.mapValues { (key, default) -> body[key] ?: default } + ("updatedAt" to JsonPrimitive(store.now())))
        state.parentSettings = saved
        ok(saved)
    }

    // Not wrapped in an envelope: code, unread and list at the top level.
    get("notifications") {
        val unread = unreadNotices()
        plain(buildJsonObject {
            put("code", 0)
            put("unread", unread.size)
            put("list", JsonArray(store.content.notices.sortedByDescending { it.createdAt }.map { n ->
                buildJsonObject {
                    put("id", n.id); put("type", n.type); put("title", n.title); put("content", n.content)
                    put("isRead", if (n in unread) 0 else 1); put("createdAt", n.createdAt)
                }
            }))
        })
    }

    // One notice by id, or all of them when the body has no id.
    post("notifications/read") {
        val id = body.long("id")
        when {
            id == null -> { state.readNotices += store.content.notices.map { it.id }; ok(buildJsonObject { put("unread", 0) }) }
            store.content.notices.none { it.id == id } -> fail(404, "通知不存在")
            else -> { state.readNotices += id; ok(buildJsonObject { put("unread", unreadNotices().size) }) }
        }
    }
}
