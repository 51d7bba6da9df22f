/*
 * Draws one level chip, picked by index from the state's level list. Clicking it passes that level
 * to the view model, and the chip is highlighted when it equals the selected level.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mia.english.ui.theme.MiaColors

@Composable
internal fun LazyItemScope.LevelItem(vm: LearnViewModel, state: State<LearnUiState>, i: Int) {
    // i must lie in 0 until levels.size, or this throws IndexOutOfBoundsException.
    val level = state.value.levels[i]
    // Level is non-null, so a null selection matches no level chip. Duplicate level names would
    // both be highlighted.
    val selected = level == state.value.selectedLevel
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier.clickable { vm.selectLevel(level) },
        shape = shape,
        color = if (selected) MiaColors.gold else MiaColors.creamBottom
    ) {
        Text(
            text = level,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            color = if (selected) MiaColors.card else MiaColors.ink3,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
