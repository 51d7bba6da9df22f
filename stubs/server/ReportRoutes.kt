/*
 * Weekly report of the stub backend (stand-in server, not the real service): doudou/report/weekly,
 * counted from the signed-in user's learning events and errors of this week (Monday to Sunday),
 * with scripts addressed to the child and parent names the app gives.
 */
package stubs.server

import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val monthDay = DateTimeFormatter.ofPattern("M月d日")

private fun script(category: String, categoryCn: String, text: String) = buildJsonObject {
    put("category", category); put("category_cn", categoryCn); put("text_cn", text)
}

fun Routes.report() {
    get("doudou/report/weekly") {
        val child = query["childName"]?.trim()?.takeIf { it.isNotEmpty() } ?: "小朋友"
        val parent = query["parentName"]?.trim()?.takeIf { it.isNotEmpty() } ?: "家长"
        val from = weekStart()
        val to = from.plusDays(6)
        val week = state.events.filter { !dayOf(it.at).isBefore(from) && !dayOf(it.at).isAfter(to) }
        val errors = state.errors.filter { !dayOf(it.createdAt).isBefore(from) && !dayOf(it.createdAt).isAfter(to) }
        val days = week.map { dayOf(it.at) }.distinct().size
        val minutes = week.sumOf { it.minutes }
        val empty = week.isEmpty()
        ok(buildJsonObject {
            put("enabled", true)
            put("available", !empty)
            put("range", buildJsonObject {
                put("start", from.toString()); put("end", to.toString())
                put("label_cn", "${from.format(monthDay)} – ${to.format(monthDay)}")
            })
            put("child", buildJsonObject { put("name", child) })
            put("facts", buildJsonObject {
                put("active_days", days); put("minutes", minutes); put("tasks", week.size)
                put("growth_gained", errors.size); put("growth_unit_cn", "道错题")
            })
            put("scripts", buildJsonObject {
                put("opening", script("opening", "开场",
                    if (empty) "$child，新的一周还没开始学习哦，今天和 Mia 一起读一句英语吧！"
                    else "$child，这周你学了 $days 天，一共 $minutes 分钟，真了不起！"))
                if (!empty) put("reflection", script("reflection", "回顾",
                    if (errors.isNotEmpty()) "$child，这周错题本里多了 ${errors.size} 道题，哪一道你现在已经会了？"
                    else "$child，这周你最喜欢哪一次练习？说给 Mia 听听吧。"))
                put("weekly", script("weekly", "本周小结",
                    if (empty) "本周 $child 还没有学习记录。"
                    else "本周 $child 学习 $days 天，共 $minutes 分钟，完成 ${week.size} 次练习，新收错题 ${errors.size} 道。"))
                put("parent", script("parent", "陪伴建议",
                    if (empty) "$parent，可以陪 $child 每天读一句英语，从 5 分钟开始就好。"
                    else "$parent，请多夸夸 $child 的坚持；错题不用批评，陪 TA 再读一遍就好。"))
            })
        })
    }
}
