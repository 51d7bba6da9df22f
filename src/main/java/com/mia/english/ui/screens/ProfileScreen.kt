/*
 * Renders the profile tab as one scrolling column, fed by a ProfileViewModel that is built from
 * the app-wide dependency container. The screen reads the view model's state flow and calls back
 * into it only for the push toggle, logout and cache clearing. Navigation actions come in as
 * caller lambdas, and the optional ones decide whether a list row can be tapped or shows the
 * pending label. Logout and cache clearing each set a remembered flag that opens a confirmation
 * dialog, and the view model call runs only from that dialog's confirm action. Private helpers
 * share row, card and button styling, all read from Palette.active during composition.
 */
package com.mia.english.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mia.english.data.local.AppCache
import com.mia.english.di.Locator
import com.mia.english.ui.components.StatusDotPending
import com.mia.english.ui.components.smallButtonShadow
import com.mia.english.ui.theme.Palette

// 已接入动作的项可点；onClick 为空的项点不动，右侧显示“待接入”。
@Composable
fun ProfileScreen(
    onGoLogin: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenParent: () -> Unit,
    onCheckUpdate: () -> Unit = {},
    currentVersion: String = "",
    onOpenFavorites: (() -> Unit)? = null,
    onOpenPlan: (() -> Unit)? = null,
    onOpenNotices: (() -> Unit)? = null,
    onOpenHelp: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // 按 Application 级依赖容器装配 VM。
    val factory = object : ViewModelProvider.Factory {
        // create ignores modelClass and always builds a ProfileViewModel, so the cast back to T
        // holds only when ProfileViewModel is requested, as the viewModel call below does.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This runs only when the owner has no cached instance yet, so the container is read
            // once per view model, not on every recomposition.
            val c = Locator.container()
            // The view model receives both repositories plus the cache directories that
            // AppCache.cacheRoots derives from the application.
            return ProfileViewModel(
                c.authRepository,
                c.doudouRepository,
                AppCache.cacheRoots(c.application),
            ) as T
        }
    }
    // viewModel caches the instance in the current ViewModelStoreOwner, so the new factory object
    // made on each recomposition is ignored once a view model exists.
    val vm: ProfileViewModel = viewModel(factory = factory)
    // collectAsState recomposes on each emission, and every state field read below comes from this
    // one snapshot.
    val state by vm.state.collectAsState()
    // This c is the palette, separate from the container c that is local to create above.
    val c = Palette.active

    // 退出登录 / 清除缓存都要先弹框二次确认。
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // Both flags use plain remember, not rememberSaveable, so an open dialog is lost if the
    // activity is recreated.
    var showClearCacheConfirm by remember { mutableStateOf(false) }

    // Background comes before verticalScroll, so it fills the whole screen. The horizontal padding
    // is applied inside the scrolled content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // spacedBy still adds 14dp after this spacer, so the user card starts 2dp + 14dp + its own
        // 8dp top padding from the top.
        Spacer(Modifier.height(2.dp))

        // 用户卡：头像首字 + 昵称 + 简介行
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像：昵称有首字就取首字，否则是默认人形图标
            Box(
                modifier = Modifier.size(58.dp).background(c.primarySoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) yields the first UTF-16 unit, or "" for an empty name. isNotBlank also
                // rejects a leading space, so " Amy" shows the Person icon.
                if (state.displayName.take(1).isNotBlank()) {
                    Text(state.displayName.take(1), color = c.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                } else {
                    Icon(Icons.Outlined.Person, null, Modifier.size(30.dp), tint = c.textSecondary)
                }
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name column all width left between avatar and button, so the
            // button keeps its natural size at the right edge.
            Column(Modifier.weight(1f)) {
                Text(state.displayName, color = c.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(3.dp))
                Text(state.metaLine, color = c.textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Which button appears depends only on state.loggedIn; only the logged-out variant is
            // wired to a caller action.
            if (state.loggedIn) {
                PrimaryPillButton("编辑资料") { }
            } else {
                PrimaryPillButton("去登录", enabled = true, onClick = onGoLogin)
            }
        }

        // 我的班级
        Column(
            modifier = Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的班级", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer pushes the switch-class button to the right edge of the
                // header.
                Spacer(Modifier.weight(1f))
                PrimaryPillButton("切换班级") { }
            }
            Spacer(Modifier.height(12.dp))
            // When classAvailable is false, the three rows are replaced by classMissingReason, or
            // by the fixed pending text when that reason is null.
            if (state.classAvailable) {
                // Any of these values may be null; ClassRow then shows its own placeholder.
                ClassRow("班级名称", state.className)
                ClassRow("带班老师", state.classTeacher)
                ClassRow("班级码", state.classCode)
            } else {
                Text(
                    state.classMissingReason ?: "班级信息待接入",
                    color = c.textSecondary, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
        }

        // 我的收藏 / 学习计划 / 消息通知（消息通知带红点） / 我的会员 / 家长中心 / 帮助与反馈
        SectionCard {
            // Nullable callbacks pass straight through. With their null defaults, the favorites,
            // plan, notices and help rows render untappable with the pending label. Membership and
            // parent always get a callback.
            ListRow(Icons.Outlined.StarOutline, "我的收藏", onClick = onOpenFavorites)
            RowDivider()
            ListRow(Icons.Outlined.TaskAlt, "我的学习计划", onClick = onOpenPlan)
            RowDivider()
            // badge only decides whether a dot appears; the unread count itself is never shown, so
            // 1 and 20 look the same.
            ListRow(Icons.Outlined.NotificationsNone, "消息通知", badge = state.unread, onClick = onOpenNotices)
            RowDivider()
            // ifBlank turns an empty or whitespace-only memberName into the not-opened label.
            ListRow(Icons.Outlined.WorkspacePremium, "我的会员", trailingText = state.memberName.ifBlank { "未开通" }, onClick = onOpenMembership)
            RowDivider()
            ListRow(Icons.Outlined.FamilyRestroom, "家长中心", onClick = onOpenParent)
            RowDivider()
            ListRow(Icons.AutoMirrored.Outlined.HelpOutline, "帮助与反馈", onClick = onOpenHelp)
        }

        // 音频设置 / 消息推送 / 清除缓存 / 关于Mia / 退出登录
        SectionCard {
            // A null onClick makes this a display-only row: the audio summary followed by the
            // pending label.
            ListRow(Icons.Outlined.Headphones, "音频设置", trailingText = state.audioSummary, onClick = null)
            RowDivider()
            // The new value goes to the view model; the switch moves only once state.pushEnabled
            // changes in a later emission.
            ListRowSwitch(Icons.Outlined.NotificationsNone, "消息推送", checked = state.pushEnabled, onToggle = { vm.setPushEnabled(it) })
            RowDivider()
            // Tapping only raises the confirm flag; vm.clearCache runs from the dialog.
            ListRow(Icons.Outlined.CleaningServices, "清除缓存", trailingText = state.cacheText, onClick = { showClearCacheConfirm = true })
            RowDivider()
            // A blank currentVersion, which is the default, shows "v?". Any other value is shown
            // with a "v" prefix.
            ListRow(Icons.Outlined.Info, "关于Mia", trailingText = "v${currentVersion.ifBlank { "?" }}", onClick = onCheckUpdate)
            RowDivider()
            // 退出登录单独一行
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showLogoutConfirm = true }.padding(horizontal = 4.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This row is built inline rather than with ListRow, so it has no trailing arrow
                // or pending label, and tapping it only opens the confirmation.
                Icon(Icons.AutoMirrored.Outlined.Logout, null, Modifier.size(19.dp), tint = c.textPrimary)
                Spacer(Modifier.width(12.dp))
                Text("退出登录", color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            }
        }

        // error and notice are independent, so both can show at once, the danger-colored error
        // above the success notice.
        state.error?.let { Text(it, color = c.danger, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
        state.notice?.let { Text(it, color = c.success, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }

        // Leaves 90dp of empty scroll space below the last section.
        Spacer(Modifier.height(90.dp))
    }

    // Confirm clears the flag before calling logout, so the dialog closes in this same
    // recomposition whatever logout then does.
    if (showLogoutConfirm) {
        MiaConfirmDialog(
            title = "退出登录",
            message = "退出后需要重新登录才能同步学习记录，确定退出吗？",
            confirmText = "确定退出",
            onConfirm = {
                showLogoutConfirm = false
                vm.logout()
            },
            onDismiss = { showLogoutConfirm = false },
        )
    }
    // Same pattern as logout: the flag is cleared first, then clearCache runs once per confirm
    // tap.
    if (showClearCacheConfirm) {
        MiaConfirmDialog(
            title = "清除缓存",
            message = "会清掉本地临时文件（录音、拍照识别图等），不会影响学习记录，也不会退出登录。",
            confirmText = "清除",
            onConfirm = {
                showClearCacheConfirm = false
                vm.clearCache()
            },
            onDismiss = { showClearCacheConfirm = false },
        )
    }
}

// 带阴影的圆形药丸按钮（编辑资料 / 去登录 / 切换班级）
@Composable
private fun PrimaryPillButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The shadow modifier comes before the background. When disabled, the pill uses bgSubtle and
    // tertiary text, and clickable ignores taps. Every current caller leaves enabled true.
    val c = Palette.active
    Box(
        modifier = Modifier
            .smallButtonShadow(CircleShape)
            .background(if (enabled) c.card else c.bgSubtle, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (enabled) c.textPrimary else c.textTertiary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The label column is fixed at 76dp so values line up. A null value shows the placeholder in
 * tertiary. A blank non-null value is shown as is, with the same tertiary, normal-weight style.
 */
@Composable
private fun ClassRow(label: String, value: String?) {
    val c = Palette.active
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = c.textSecondary, fontSize = 13.sp, modifier = Modifier.width(76.dp))
        val shown = value ?: "待完善"
        Text(shown, color = if (value.isNullOrBlank()) c.textTertiary else c.textPrimary, fontSize = 13.sp, fontWeight = if (value.isNullOrBlank()) FontWeight.Normal else FontWeight.Medium)
    }
}

// 白底圆角的分组卡片
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Vertical padding is only 4dp because each row carries its own 15dp vertical padding. The
    // ColumnScope receiver lets children use weight.
    Column(
        modifier = Modifier.fillMaxWidth().background(Palette.active.card, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
        content = content,
    )
}

// 资料列表行：onClick 为空时行不可点、右侧显示“待接入”；否则右侧显示箭头。
@Composable
private fun ListRow(icon: ImageVector, label: String, badge: Int = 0, trailingText: String? = null, onClick: (() -> Unit)?) {
    // clickable is disabled for a null onClick, which drops both the tap and the ripple. The
    // trailing order is dot, trailingText, then arrow or pending label, e.g. membership shows
    // "未开通" followed by the arrow.
    val c = Palette.active
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(horizontal = 4.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(19.dp), tint = c.textPrimary)
        Spacer(Modifier.width(12.dp))
        Text(label, color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The dot is followed by a 6dp gap before any trailing text.
        if (badge > 0) { StatusDotPending(7); Spacer(Modifier.width(6.dp)) }
        if (trailingText != null) {
            Text(trailingText, color = c.textTertiary, fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
        }
        // The same null check that disabled clickable picks the right-hand marker, so an
        // untappable row always shows the pending label.
        if (onClick == null) {
            // 未接入功能项：右侧标注“待接入”
            Text("待接入", color = c.textTertiary, fontSize = 11.sp)
        } else {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(17.dp), tint = c.textTertiary)
        }
    }
}

// 带开关的列表行（消息推送）
@Composable
private fun ListRowSwitch(icon: ImageVector, label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // Tapping the row and flipping the Switch both call onToggle. The row passes !checked, so a
    // tap anywhere has the same effect as the switch.
    val c = Palette.active
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle(!checked) }.padding(horizontal = 4.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(19.dp), tint = c.textPrimary)
        Spacer(Modifier.width(12.dp))
        Text(label, color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked, onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = c.primary, uncheckedThumbColor = Color.White, uncheckedTrackColor = c.divider,
            ),
        )
    }
}

@Composable
private fun RowDivider() {
    // The 0.5dp line uses the palette divider color, the same color as the unchecked switch track.
    HorizontalDivider(thickness = 0.5.dp, color = Palette.active.divider)
}

// 二次确认弹框：白卡；标题/确认用正文主色，说明用次要字色。
@Composable
fun MiaConfirmDialog(title: String, message: String, confirmText: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The dialog keeps no state of its own. A tap outside or back calls onDismiss, just like
    // cancel, so callers must reset their flag in both callbacks.
    val c = Palette.active
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { MiaDialogConfirmButton(text = confirmText, onClick = onConfirm) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = c.textSecondary, fontSize = 13.sp) } },
        title = { Text(title, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = c.textSecondary, fontSize = 13.sp, lineHeight = 20.sp) },
        containerColor = c.card,
    )
}

// 带深色描边的圆形实色小按钮
@Composable
fun MiaDialogConfirmButton(text: String, onClick: () -> Unit) {
    // border comes before background in the chain and draws over its content, so the 1.5dp outline
    // stays visible on top of the card fill. Padding after clickable makes the whole padded pill
    // the tap target.
    val c = Palette.active
    Box(
        modifier = Modifier
            .border(1.5.dp, c.textPrimary, CircleShape)
            .background(c.card, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
    ) {
        Text(text, color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
