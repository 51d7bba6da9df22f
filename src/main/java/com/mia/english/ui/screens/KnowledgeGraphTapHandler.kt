/*
 * Maps each tap to the closest graph node and passes that node's id, or null, to the view model's
 * select. Node coordinates are scaled from the unit range into the padded canvas before distances
 * are compared.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mia.english.data.model.GraphDto
import kotlin.math.sqrt

/**
 * Resolves taps to the nearest graph node; taps farther than 44px from any node clear the selection.
 */
internal suspend fun PointerInputScope.handleKnowledgeGraphTaps(
    size: IntArray, // [w, h]
    dto: GraphDto,
    model: KnowledgeGraphViewModel,
) {
    detectTapGestures { tap ->
        val w = size[0].toFloat()
        val h = size[1].toFloat()
        val pad = 24f
        // Ranks nodes by squared distance, so no square root is taken per node; for example, w=400
        // puts x=0.5 at 24+0.5*352=200px.
        val nearest =
            dto.nodes.minByOrNull { n ->
                val px = pad + n.x * (w - 2 * pad)
                val py = pad + n.y * (h - 2 * pad)
                val dx = px - tap.x
                val dy = py - tap.y
                dx * dx + dy * dy
            }
        val dist =
            nearest?.let {
                sqrt(
                    (pad + it.x * (w - 2 * pad) - tap.x).let { d -> d * d } +
                        (pad + it.y * (h - 2 * pad) - tap.y).let { d -> d * d },
                )
            } ?: Float.MAX_VALUE
        // With no nodes, dist stays Float.MAX_VALUE, so the selection is cleared.
        model.select(if (dist < 44f) nearest?.id else null)
    }
}
