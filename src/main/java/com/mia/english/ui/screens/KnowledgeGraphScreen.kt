/*
 * Draws a knowledge graph from the view model's state on a Compose canvas, then shows a legend, a
 * detail card for the selected node and a list of weak nodes. State (graph, selected, loading,
 * error) flows from KnowledgeGraphViewModel into this composable. Taps on the canvas go to
 * handleKnowledgeGraphTaps, which selects the nearest node, and the detail card's buttons call
 * practice. Node positions are fractions that nodeOffset maps into the padded canvas. Drawing and
 * tap hit-testing both use that mapping with a 24-pixel padding, so a tap lines up with the circle
 * that is drawn. colorOf picks each node's fill from its mastery and error count.
 */
package com.mia.english.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.data.model.GraphNodeDto
import com.mia.english.di.Locator
import com.mia.english.ui.components.EmptyHint
import com.mia.english.ui.components.ErrorBar
import com.mia.english.ui.components.MiaCard
import com.mia.english.ui.components.MiaPrimaryButton
import com.mia.english.ui.components.PageHeader
import com.mia.english.ui.components.Pill
import com.mia.english.ui.theme.MiaColors

/**
 * 知识图谱 (KnowledgeGraph)。
 *
 * Compose Canvas 手绘：
 *   - 节点：颜色按 mastery / 错题数分 红/橙/绿/灰，半径随 difficulty
 *   - 连线：按边类型定线宽（contains / prerequisite 金色 / confusable / 其它）
 *   - 选中节点：信息卡（掌握度 / 错题数 / 难度 / "我掌握了/我还不熟"按钮）
 *   - 底部：优先攻克的薄弱节点卡
 *
 * 没有图谱数据时显示空态。
 */
@Composable
fun KnowledgeGraphScreen(
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // viewModel caches the instance per owner, so this factory's create runs only when no instance
    // exists yet, not on every recomposition.
    val vm: KnowledgeGraphViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            KnowledgeGraphViewModel(Locator.container().doudouRepository) as T
    })
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current
    LaunchedEffect(state.toast) {
        val msg = state.toast ?: return@LaunchedEffect
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        vm.clearToast()
    }
    val textMeasurer = rememberTextMeasurer()
    // Holds the box's width and height in pixels, written by onSizeChanged and read by the tap
    // handler at tap time; writing into this plain array does not trigger recomposition, and both
    // values are zero until the first layout.
    val canvasSize = remember { intArrayOf(0, 0) }

    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(
            title = "知识图谱",
            subtitle = "语法点 · 词汇网 · 题型",
            tag = state.graph?.let { "${it.nodes.size} 节点" } ?: "",
            onBack = onBack,
        )
        // The retry action re-runs load, which is the same call the empty hint uses.
        ErrorBar(state.error) { vm.load() }

        val g = state.graph
        // With no graph yet, only a loading line or the empty hint with retry is shown, and the
        // early return skips the canvas, legend and cards.
        if (g == null) {
            if (state.loading) Text("加载中…", color = MiaColors.ink4, fontSize = 12.sp)
            else EmptyHint("图谱暂无数据（需登录且 doudou 接口已挂载）", "重试") { vm.load() }
            Box(Modifier.height(90.dp))
            return@Column
        }

        // ── 画布 ─────────────────────────────────────────
        MiaCard(modifier = Modifier.fillMaxWidth()) {
            // pointerInput is keyed on g, so the gesture detector restarts with the current node
            // list whenever a new graph object arrives; handleKnowledgeGraphTaps reads the size
            // recorded by onSizeChanged, since the gesture scope cannot read the draw size.
            Box(modifier = Modifier.fillMaxWidth().height(320.dp)
                .onSizeChanged { canvasSize[0] = it.width; canvasSize[1] = it.height }
                .pointerInput(g) { handleKnowledgeGraphTaps(canvasSize, g, vm) }) {
                // Edges are drawn first so the node circles cover their ends, then nodes, then
                // labels and the selected name on top.
                Canvas(Modifier.fillMaxSize()) {
                    val pad = 24f
                    val w = size.width; val h = size.height
                    // If ids repeat, associateBy keeps the last node for each id.
                    val byId = g.nodes.associateBy { it.id }
                    // 先画边
                    for (e in g.edges) {
                        // An edge is skipped if either end id has no node.
                        val a = byId[e.from] ?: continue
                        val b = byId[e.to] ?: continue
                        val color: Color
                        val sw: Float
                        // Only prerequisite edges get a colour of their own; any unlisted type
                        // falls to the thinnest 0.8 px line.
                        when (e.type) {
                            "contains" -> { color = MiaColors.line; sw = 1.4f }
                            "prerequisite" -> { color = MiaColors.gold.copy(alpha = 0.55f); sw = 2.2f }
                            "confusable" -> { color = MiaColors.line; sw = 1.0f }
                            else -> { color = MiaColors.line; sw = 0.8f }
                        }
                        drawLine(color, nodeOffset(pad, w, h, a), nodeOffset(pad, w, h, b), strokeWidth = sw)
                    }
                    // 再画节点
                    for (n in g.nodes) {
                        val nodeCenter = nodeOffset(pad, w, h, n)
                        val sel = state.selected?.id == n.id
                        // The radius grows 1.2 px per difficulty step: difficulty 3 gives
                        // 9+3.6=12.6 px, with the white ring at 9.1 px.
                        val radius = 9f + n.difficulty * 1.2f
                        // The selected node gets a translucent halo 7 px wider, drawn before the
                        // fill so it shows only as a rim.
                        if (sel) {
                            drawCircle(MiaColors.gold.copy(alpha = 0.25f), radius + 7f, nodeCenter)
                        }
                        drawCircle(colorOf(n), radius, nodeCenter)
                        drawCircle(Color.White, radius - 3.5f, nodeCenter, style = Stroke(width = 1.6f))
                    }
                    // 列标签
                    for ((lbl, yFraction, col) in listOf(Triple("语法", 0.22f, MiaColors.goldDeep), Triple("词汇", 0.52f, MiaColors.ink3), Triple("题型", 0.82f, MiaColors.ink3))) {
                        // Labels sit at x=2 and at a fixed fraction of (h − 48) plus 6; for h=800
                        // px the first label is at 752×0.22+6 ≈ 171 px.
                        drawText(textMeasurer, lbl, topLeft = Offset(2f, (h - 48f) * yFraction + 6f), style = TextStyle(color = col, fontSize = 9.sp, fontWeight = FontWeight.Bold))
                    }
                    // 选中节点名
                    state.selected?.let {
                        val sp = nodeOffset(pad, w, h, it)
                        // The name goes 24 px left of and 26 px above the node centre, clamped to
                        // x in 0..w−72 and y ≥ 0: a node at (10,15) puts its name at (0,0).
                        drawText(textMeasurer, it.name, topLeft = Offset((sp.x - 24f).coerceIn(0f, w - 72f), (sp.y - 26f).coerceAtLeast(0f)), style = TextStyle(color = MiaColors.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold))
                    }
                }
            }
        }

        // ── 图例 ─────────────────────────────────────────
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The legend's four entries follow colorOf's branches in order: weak, needs review,
            // mastered, unpractised.
            LegendDot(MiaColors.error, "薄弱"); LegendDot(MiaColors.warning, "待巩固")
            LegendDot(MiaColors.success, "已掌握"); LegendDot(MiaColors.ink4, "未练")
        }

        // ── 选中节点详情 ─────────────────────────────────
        state.selected?.let { n ->
            MiaCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // weight(1f) lets the name take the spare width, which pushes the mastery
                        // pill to the right edge.
                        Text(n.name, color = MiaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Pill("掌握 ${n.mastery}%")
                    }
                    Text(n.desc, color = MiaColors.ink3, fontSize = 12.sp)
                    // Difficulty is shown as that many stars, so difficulty 3 shows three.
                    Text("挂载错题 ${n.errorCount} 题 · 难度 ${"★".repeat(n.difficulty)}", color = MiaColors.ink4, fontSize = 10.5.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // practice gets false for "not familiar yet" and true for "mastered"; what
                        // it does with the flag lives in the view model.
                        MiaPrimaryButton("我还不熟", onClick = { vm.practice(false) }, modifier = Modifier.weight(1f))
                        MiaPrimaryButton("我掌握了", onClick = { vm.practice(true) }, modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // ── 推荐路线 ─────────────────────────────────────
        if (g.weak.isNotEmpty()) {
            MiaCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("优先攻克", color = MiaColors.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    g.weak.forEach { w ->
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(w.name, color = MiaColors.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            Text("${w.mastery}% · 错 ${w.errorCount}", color = MiaColors.ink4, fontSize = 10.5.sp)
                        }
                    }
                }
            }
        }
        // A trailing 90 dp spacer leaves extra scroll room below the last card.
        Box(Modifier.height(90.dp))
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The dot's box is 8% of the available width and 8 dp tall, and the 4 px circle is drawn
        // at the box centre.
        Box(modifier = Modifier.height(8.dp).fillMaxWidth(0.08f).padding(end = 2.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) { drawCircle(color, 4f) }
        }
        Text(label, color = MiaColors.ink4, fontSize = 10.sp, modifier = Modifier.padding(start = 3.dp))
    }
}

/**
 * Branch order matters: mastery 40 with 2 errors gives errorDeep, 40 with no errors gives
 * warningDeep, 0 with errors gives errorDeep, 0 with no errors falls to grey, and 60 or more gives
 * successDeep.
 */
private fun colorOf(n: GraphNodeDto): Color {
    val m = n.mastery
    return when {
        n.errorCount > 0 && m < 50 -> MiaColors.errorDeep
        m in 1..59 -> MiaColors.warningDeep
        m >= 60 -> MiaColors.successDeep
        else -> MiaColors.ink4
    }
}

/**
 * Maps fractional x,y into the area inside the padding: with w=600 and pad=24, x=0.5 gives
 * 24+0.5×552=300; values outside 0..1 land in or beyond the padding.
 */
private fun nodeOffset(pad: Float, w: Float, h: Float, n: GraphNodeDto): Offset =
    Offset(pad + n.x * (w - pad * 2), pad + n.y * (h - pad * 2))
