/*
 * Membership, orders, payment and invite codes of the stub backend (stand-in server, not the real
 * service): advisor-member/plans, advisor-member/status, orders/create, pay/create and
 * referral/invite-code. Billing is a stand-in: an order gets its amount and a pay URL on this
 * server, and nothing here ever marks it paid, so no user holds a paid plan.
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Months each billing cycle buys; a plan's price is per month. */
private val cycleMonths = mapOf("month" to 1, "year" to 12)

fun Routes.member() {
    get("advisor-member/plans", auth = false) {
        ok(buildJsonObject { put("plans", JsonArray(store.content.memberPlans)) })
    }

    get("advisor-member/status") {
        ok(buildJsonObject {
            put("role", me.role)
            put("plan", null as String?)
            put("planName", "")
            put("discount", 1.0)
            put("memberActive", false)
            put("memberExpireAt", null as String?)
            put("walletBalance", 0.0)
            put("tokenQuota", 0)
        })
    }

    post("orders/create") {
        val plan = store.content.memberPlans.firstOrNull { it.str("key") == body.str("ref") }
        val cycle = body.str("cycle") ?: "month"
        val months = cycleMonths[cycle]
        when {
            body.str("scene") != "member" -> fail(400, "不支持的订单类型")
            plan == null -> fail(404, "套餐不存在")
            months == null -> fail(400, "不支持的计费周期")
            else -> {
                val order = Order("O${store.nextId()}", "member", plan.str("key"), cycle, (plan.double("price") ?: 0.0) * months, store.now())
                state.orders += order
                ok(buildJsonObject {
                    put("orderNo", order.orderNo); put("amount", order.amount); put("scene", order.scene)
                    put("channel", "ALIPAY_WAP"); put("free", false)
                })
            }
        }
    }

    post("pay/create") {
        val amount = body.double("amount") ?: 0.0
        if (amount <= 0.0) fail(400, "支付金额不正确") else {
            val order = Order("P${store.nextId()}", body.str("scene") ?: "member", body.str("refId"), body.str("cycle"), amount, store.now())
            state.orders += order
            ok(buildJsonObject {
                put("orderNo", order.orderNo); put("channel", body.str("channel") ?: "ALIPAY_WAP"); put("amount", amount)
                put("payUrl", "${server.origin}/pay/${order.orderNo}"); put("free", false)
            })
        }
    }

    // Only a partner hands out an invite code; anyone else is refused with -2.
    get("referral/invite-code") {
        val code = me.inviteCode
        if (me.role != "partner" || code == null) fail(-2, "仅合伙人可获取邀请码")
        else ok(buildJsonObject { put("inviteCode", code); put("inviteUrl", "${server.origin}/register?ref=$code") })
    }
}
