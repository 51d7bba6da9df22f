/*
 * Holds the learner-card screen's textbook editions, the user's edition, grade and term choices,
 * the loaded card data, and save and error flags, plus two values derived from them.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.LearnerCardData
import com.mia.english.data.model.NextPreviewData
import com.mia.english.data.model.ProgressAnchorData
import com.mia.english.data.model.TextbookEditionDto

data class LearnerCardUiState(
    val loading: Boolean = false,
    val editions: List<TextbookEditionDto> = emptyList(),
    // 用户当前选择
    val selectedEdition: String? = null,
    val selectedGrade: String? = null,
    val selectedTerm: String? = "上册",
    val card: LearnerCardData? = null,
    val anchor: ProgressAnchorData? = null,
    val preview: NextPreviewData? = null,
    /** 正在保存学习卡。 */
    val saving: Boolean = false,
    /** 上一次保存是否成功。 */
    val saved: Boolean = false,
    val error: String? = null,
    /** 加载学习卡失败（区别于"尚未设置"）。 */
    val loadFailed: Boolean = false,
) {
    val currentEdition: TextbookEditionDto?
        get() = editions.firstOrNull { it.key == selectedEdition }
    /**
     * This is false after a failed load or while card is null, so setup is asked for only when a
     * loaded card is not ready.
     */
    val needSetup: Boolean get() = !loadFailed && card != null && !card.ready
}
