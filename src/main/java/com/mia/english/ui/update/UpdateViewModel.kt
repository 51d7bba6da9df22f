/*
 * Asks the repository whether a newer app version exists and exposes the answer as one immutable
 * UiState flow that drives an update dialog. check() reads the installed version, marks the state
 * as checking, then maps the repository result in a coroutine to dialog visibility, forced-update
 * and download flags, or to a message that is only set for manual checks. dismiss(),
 * clearMessage() and openDownload() then edit that same state, and openDownload uses the latest
 * entry that a successful check stored.
 */
package com.mia.english.ui.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.AppVersionInfo
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 版本更新检查与引导。
 *
 * 设计：
 * - checkOnLaunch() 启动时调用一次（冷启动）；checkManually() 给"检查更新"按钮手动触发。
 * - 调 `repo.appVersion(code, name)`，拿到 [AppVersionInfo]。
 * - [hasUpdate]==true 时弹窗；[mustUpdate]==true 时强制弹窗（不能关闭，仅"立即更新"）。
 * - 下载走外链浏览器 [AppVersionInfo.downloadUrl]。
 * - 启动检查静默失败（网络/解析错误不打扰用户）。
 */
class UpdateViewModel(
    app: Application,
    private val repo: MiaRepository,
) : AndroidViewModel(app) {

    /**
     * Every update goes through copy, so any field a copy does not name keeps its earlier value;
     * for example, latest from an earlier check survives a later failed check.
     */
    data class UiState(
        /** 弹窗可见 */
        val dialogVisible: Boolean = false,
        /** 正在检查（禁用按钮/转圈） */
        val checking: Boolean = false,
        /** 服务端最新版本 */
        val latest: AppVersionInfo = AppVersionInfo(),
        /** 当前客户端版本号字符串（UI 展示用） */
        val currentVersionName: String = "",
        /** 是否强制更新（不能跳过） */
        val mustUpdate: Boolean = false,
        /** 是否有可跳转的下载地址（URL 以 http 开头才启用"立即更新"） */
        val canDownload: Boolean = false,
        /** 提示信息（静默检查为 null，手动检查可能有"已是最新"等） */
        val message: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * This is an application context, not an activity, which is why openDownload has to add
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext: Context get() = getApplication<Application>().applicationContext

    /** 读当前客户端版本号（versionCode + versionName），异常返 (0,"")。 */
    private fun currentVersion(): Pair<Int, String> = try {
        val pi = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode exists only from API 28; toInt keeps the low 32 bits of it.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION") pi.versionCode
        }
        code to (pi.versionName ?: "")
    } catch (_: Exception) {
        // Any lookup failure still lets the check go ahead, reporting code 0 and an empty name to
        // the repository.
        0 to ""
    }

    /** 冷启动静默检查（hasUpdate 才弹窗；失败静默）。 */
    fun checkOnLaunch() {
        check(manual = false)
    }

    /** 手动检查（"检查更新"按钮）。失败/已是最新给提示。 */
    fun checkManually() {
        check(manual = true)
    }

    private fun check(manual: Boolean) {
        // checking is set before the coroutine is launched, so a second tap during a request
        // returns here instead of starting a parallel check.
        if (_state.value.checking) return
        val (code, name) = currentVersion()
        // Clears the previous message so a new check does not show a stale one.
        _state.value = _state.value.copy(checking = true, currentVersionName = name, message = null)
        viewModelScope.launch {
            when (val r = repo.appVersion(code, name)) {
                is DataResult.Success -> {
                    val d = r.data
                    val latest = d.latest
                    // hasUpdate with no latest entry, an update with a latest entry, and no update
                    // are handled separately.
                    if (d.hasUpdate && latest == null) {
                        // 接口自相矛盾：无可信版本信息无法展示/下载 → 不弹窗并告警，手动检查时提示失败。
                        Log.w(TAG, "版本接口自相矛盾：hasUpdate=true 但 latest=null（channel=${d.channel.channel}）")
                        _state.value = _state.value.copy(
                            checking = false,
                            message = if (manual) "检查更新失败：版本信息不完整" else null,
                        )
                    } else if (d.hasUpdate && latest != null) {
                        // canDownload is a plain prefix test: a URL starting with "https" passes,
                        // while one starting with "market:" does not.
                        _state.value = _state.value.copy(
                            checking = false,
                            latest = latest,
                            dialogVisible = true,
                            mustUpdate = d.mustUpdate,
                            canDownload = latest.downloadUrl.startsWith("http"),
                        )
                    } else {
                        // dialogVisible is left as it was, so a dialog already open from an
                        // earlier check stays open.
                        _state.value = _state.value.copy(
                            checking = false,
                            message = if (manual) "已是最新版本 v$name" else null,
                        )
                    }
                }
                is DataResult.Failure -> {
                    // 启动静默、手动给提示；失败时记录日志便于排查。
                    Log.w(TAG, "版本检查失败（manual=$manual, client=$code/$name）：${r.message}")
                    // Launch checks only log the failure; manual checks also surface the
                    // repository message.
                    _state.value = _state.value.copy(
                        checking = false,
                        message = if (manual) "检查更新失败：${r.message}" else null,
                    )
                }
            }
        }
    }

    fun dismiss() {
        // 强制更新时屏蔽关闭
        if (_state.value.mustUpdate) return
        // The mustUpdate guard above makes a forced dialog impossible to close from here.
        _state.value = _state.value.copy(dialogVisible = false)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /** 跳转系统浏览器下载 APK。返回是否成功。 */
    fun openDownload(): Boolean {
        val url = _state.value.latest.downloadUrl
        // This repeats the canDownload prefix rule, so a call without a usable URL returns false
        // without changing state.
        if (!url.startsWith("http")) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
            // 打开下载页后收起弹窗
            _state.value = _state.value.copy(dialogVisible = false)
            true
        } catch (e: Exception) {
            // The failure is reported through message, and the dialog stays open.
            _state.value = _state.value.copy(message = "无法打开下载页：${e.message}")
            false
        }
    }

    class Factory(
        private val app: Application,
        private val repo: MiaRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UpdateViewModel(app, repo) as T
    }

    private companion object {
        const val TAG = "MiaUpdate"
    }
}
