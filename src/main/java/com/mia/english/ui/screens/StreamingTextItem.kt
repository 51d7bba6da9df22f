/*
 * Builds a lazy-list item that shows the partial reply text from the shared UI state in a
 * left-aligned card. The state is read inside the returned composable lambda, not when the lambda
 * is built, so the item recomposes with each new streaming value.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mia.english.ui.theme.MiaColors

// List item that shows the reply text while it is still streaming in.
internal fun streamingTextItem(
    state: State<VoiceUiState>
): @Composable LazyItemScope.() -> Unit = {
    val streaming = state.value.streaming
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The card takes 82% of the row width, and the Row's Start arrangement pins it to the left
        // edge, leaving the remaining 18% empty on the right.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .background(MiaColors.card, RoundedCornerShape(14.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The text is shown unchanged, so an empty string still draws an empty, padded card.
            Text(
                text = streaming,
                color = MiaColors.ink,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}
