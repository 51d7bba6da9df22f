/*
 * Knowledge-graph practice of the stub backend (stand-in server, not the real service):
 * doudou/kgraph/practice moves the user's mastery of a node up on a right answer and down on a
 * wrong one, and records a "practice" learning event. doudou/kgraph itself is in HomeRoutes.kt.
 */
package stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** How far one practice answer moves a node's mastery. */
const val PRACTICE_STEP = 10

fun Routes.kgraph() {
    post("doudou/kgraph/practice") {
        val nodeId = body.str("nodeId").orEmpty()
        val correct = body.bool("correct")
        when {
            store.content.knowledgeNodes.none { it.id == nodeId } -> fail(404, "知识点不存在")
            correct == null -> fail(400, "缺少 correct")
            else -> {
                val p = state.nodes.getOrPut(nodeId) { NodePractice(START_MASTERY) }
                p.total++
                if (correct) p.correct++
                p.mastery = (p.mastery + if (correct) PRACTICE_STEP else -PRACTICE_STEP).coerceIn(0, 100)
                state.events += LearningEvent("practice", nodeId, 0, if (correct) 100.0 else 0.0, store.now())
                ok(buildJsonObject { put("nodeId", nodeId); put("mastery", p.mastery); put("correct", correct) })
            }
        }
    }
}
