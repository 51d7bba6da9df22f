/*
 * Builds the profile screen state by merging the locally cached name and phone with server results
 * for the account, the profile summary and the membership plan, all kept in one StateFlow. refresh
 * starts on construction and launches a coroutine that first shows the cached values, stops if
 * there is no cached name, and otherwise calls me, profileSummary and memberStatus in that order.
 * Each step copies the current state, so fields set by earlier steps carry forward. clearCache and
 * refresh both measure cache size over the same cacheDirs.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.local.AppCache
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.AuthRepository
import com.mia.english.data.repo.MiaRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Profile：合并账户昵称/手机号、服务端画像汇总与套餐状态。未登录用本机缓存昵称兜底。*/
class ProfileViewModel(
    private val auth: AuthRepository,
    private val repo: MiaRepository,
    private val cacheDirs: List<File> = emptyList(),
) : ViewModel() {

    /**
     * Only the 401 path and logout replace the whole value with defaults; every other update
     * copies it.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    /**
     * Calling refresh again launches another coroutine that writes into the same state.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val cachedName = auth.cachedName()
            val cachedPhone = auth.cachedPhone()
            // Login is judged only by a non-blank cached name, so a cached phone alone counts as
            // logged out and skips every network step.
            val loggedIn = !cachedName.isNullOrBlank()
            _state.value = _state.value.copy(
                name = cachedName ?: "", phone = cachedPhone ?: "", loggedIn = loggedIn,
            )
            if (!loggedIn) return@launch

            // loading is cleared by whichever me or summary branch runs next.
            _state.value = _state.value.copy(loading = true, error = null)
            // 1) 昵称/手机号（权威）
            when (val me = auth.me()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    name = me.data.name.ifBlank { cachedName ?: "" },
                    phone = me.data.phone,
                    loading = false,
                )
                is DataResult.Failure -> {
                    // On 401 the local session is cleared, the cached name just shown is wiped,
                    // and the summary, plan and cache steps are skipped.
                    if (me.code == 401) { auth.logout(); _state.value = ProfileUiState(); return@launch }
                    _state.value = _state.value.copy(loading = false)
                }
            }
            // 2) 服务端画像汇总
            when (val s = repo.profileSummary()) {
                is DataResult.Success -> {
                    val sum = s.data
                    _state.value = _state.value.copy(
                        studentNo = sum.profile.studentNo,
                        grade = sum.profile.grade,
                        subjectVersion = sum.profile.subjectVersion,
                        classAvailable = sum.klass.available,
                        className = sum.klass.name,
                        classTeacher = sum.klass.teacherName,
                        classCode = sum.klass.code,
                        classMissingReason = sum.klass.missingReason,
                        unread = sum.notices.unread,
                        unreadByType = sum.notices.byType,
                        audioRate = sum.audio.rate,
                        audioAccent = sum.audio.accent,
                        loading = false,
                    )
                    // With no placeholders, notice keeps whatever value it already had.
                    if (sum.placeholderCount > 0) {
                        // For example, placeholderCount 2 sets the notice to "有 2 项信息待接入…".
                        _state.value = _state.value.copy(notice = "有 ${sum.placeholderCount} 项信息待接入（学号/班级由后台提供）")
                    }
                }
                // 画像读取失败时显示提示
                is DataResult.Failure -> _state.value = _state.value.copy(
                    loading = false,
                    notice = "个人信息暂未同步（${s.message ?: "网络异常"}）",
                )
            }

            // 3) 套餐/额度（可选）
            when (val st = repo.memberStatus()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    memberName = st.data.planName, tokenQuota = st.data.tokenQuota,
                )
                is DataResult.Failure -> Unit  // 失败时忽略
            }

            // This is reached only when logged in and me did not return 401.
            _state.value = _state.value.copy(cacheBytes = estimateCache())
        }
    }

    // 仅更新本机状态。
    fun setPushEnabled(on: Boolean) { _state.value = _state.value.copy(pushEnabled = on) }

    /** 清除缓存并提示释放与剩余的大小。 */
    fun clearCache() {
        // freed is what clear reports and now is measured afterwards. If now is 0, only the short
        // message is shown; any remaining bytes give the longer message.
        val freed = AppCache.clear(cacheDirs)
        val now = AppCache.sizeBytes(cacheDirs)
        _state.value = _state.value.copy(
            cacheBytes = now,
            notice = if (now <= 0)
                "已清除 ${AppCache.human(freed)} 缓存"
            else "已清除 ${AppCache.human(freed)}，仍有 ${AppCache.human(now)} 正在使用",
        )
    }

    fun logout() {
        // The state resets only after auth.logout returns.
        viewModelScope.launch { auth.logout(); _state.value = ProfileUiState() }
    }

    private fun estimateCache(): Long = AppCache.sizeBytes(cacheDirs)
}
