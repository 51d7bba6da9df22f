/*
 * Holds the knowledge-graph screen state: loading flag, graph, opened node, error detail and
 * one-off toast text.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.GraphDto
import com.mia.english.data.model.GraphNodeDto

data class KgUiState(
    val loading: Boolean = false,
    val graph: GraphDto? = null,
    val selected: GraphNodeDto? = null,   // 当前点开的 knowledge
    val error: String? = null,            // 失败详情
    val toast: String? = null,
)
