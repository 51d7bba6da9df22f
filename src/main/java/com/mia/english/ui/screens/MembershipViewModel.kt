/*
 * Drives the membership screen by replacing one immutable MembershipUiState in a MutableStateFlow
 * at each step, exposed read-only as state. load runs at construction, fetching plans and, only
 * when a cached user name exists, member status. activate uses the stored cycle to create an
 * order, then finishes at once for free orders or requests a payment and publishes its URL. payUrl
 * stays set until clearPayUrl runs.
 */
package com.mia.english.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mia.english.data.model.PayCreateRequest
import com.mia.english.data.network.DataResult
import com.mia.english.data.repo.AuthRepository
import com.mia.english.data.repo.MiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MembershipViewModel(private val repo: MiaRepository, private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(MembershipUiState())
    val state: StateFlow<MembershipUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // 有缓存的用户名即视为已登录
            val loggedIn = !auth.cachedName().isNullOrBlank()
            // loggedIn is recomputed on every load, and activate relies on this value rather than
            // querying auth again.
            _state.value = _state.value.copy(loading = true, error = null, loggedIn = loggedIn)
            when (val p = repo.plans()) {
                is DataResult.Success -> _state.value = _state.value.copy(plans = p.data.plans)
                is DataResult.Failure -> _state.value = _state.value.copy(error = p.message)
            }
            // A failed status call is ignored, keeping any earlier status, so only a plans failure
            // sets error.
            if (loggedIn) {
                (repo.memberStatus() as? DataResult.Success)?.let { st ->
                    _state.value = _state.value.copy(status = st.data)
                }
            }
            // Reached whether or not either call failed.
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun setCycle(c: String) { _state.value = _state.value.copy(cycle = c) }

    /** 用户点「开通」：创建订单 → payCreate → 拿 payUrl 交给上层打开支付宝 H5 */
    fun activate(plan: String) {
        // This rejection happens before any coroutine starts, so paying is never set.
        if (!_state.value.loggedIn) {
            _state.value = _state.value.copy(error = "请先登录再开通会员"); return
        }
        // Read before launching, so a setCycle call during the request cannot change the cycle
        // sent with this order.
        val cycle = _state.value.cycle
        viewModelScope.launch {
            _state.value = _state.value.copy(paying = true, notice = null, payUrl = null, error = null)
            val order = when (val o = repo.createOrder("member", null, plan, cycle)) {
                is DataResult.Success -> o.data
                is DataResult.Failure -> { _state.value = _state.value.copy(paying = false, error = o.message); return@launch }
            }
            // An amount of 0.0 takes this path even when free is false.
            if (order.free || order.amount <= 0.0) {     // 0 元/优惠 → 直接生效
                _state.value = _state.value.copy(paying = false, notice = "已 0 元开通成功（测试阶段）", orderNo = order.orderNo)
                // load launches its own coroutine to refresh status, so paying is already false
                // when it starts.
                load(); return@launch
            }
            val pay = repo.payCreate(PayCreateRequest(
                amount = order.amount, scene = "member", refId = "$plan|$cycle",
                channel = "ALIPAY_WAP", // 手机端走支付宝 H5
            ))
            when (pay) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    paying = false,
                    payUrl = pay.data.payUrl ?: pay.data.h5Url ?: pay.data.cashierUrl,
                    orderNo = pay.data.orderNo,
                    notice = if (pay.data.free) "已 0 元开通" else "请在收银台完成支付",
                )
                is DataResult.Failure -> _state.value = _state.value.copy(paying = false, error = pay.message)
            }
        }
    }

    /** 邀请中心：取本人邀请码与邀请链接。非合伙人时后端拒绝（code == -2） */
    fun loadInvite() {
        viewModelScope.launch {
            _state.value = _state.value.copy(inviteError = null)
            when (val r = repo.inviteCode()) {
                is DataResult.Success -> _state.value = _state.value.copy(
                    inviteCode = r.data.inviteCode, inviteUrl = r.data.inviteUrl)
                is DataResult.Failure -> _state.value = _state.value.copy(
                    inviteError = if (r.code == -2) "你还不是合伙人，需先申请（后端规则）" else r.message)
            }
        }
    }
    /**
     * Only payUrl is cleared; orderNo and notice remain.
     */
    fun clearPayUrl() { _state.value = _state.value.copy(payUrl = null) }
}
