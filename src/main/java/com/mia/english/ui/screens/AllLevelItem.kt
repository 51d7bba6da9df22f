/*
 * Draws the chip that clears the level filter. Clicking it passes null to the view model, and it
 * shows as selected whenever the state holds no selected level, so it is highlighted exactly when
 * the list is unfiltered.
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
internal fun LazyItemScope.AllLevelItem(vm: LearnViewModel, state: State<LearnUiState>) {
    // A null selection is the unfiltered case, the same condition under which visibleUnits returns
    // every unit.
    val selected = state.value.selectedLevel == null
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier.clickable { vm.selectLevel(null) },
        shape = shape,
        color = if (selected) MiaColors.gold else MiaColors.creamBottom
    ) {
        // The label shows the overall total from the state, not the size of the filtered list.
        Text(
            text = "全部 ${state.value.total}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            color = if (selected) MiaColors.card else MiaColors.ink3,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
