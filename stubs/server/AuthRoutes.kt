/*
 * Sign-in and version check of the stub backend (stand-in server, not the real service):
 * auth/register, auth/login, auth/me, sms/send, auth/sms-login and doudou/version.
 * SMS is not sent: the code is printed in the server's log instead.
 */
package stubs.server

import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Routes for registration, password login, the current user, issuing and using SMS codes, and the
 * version check, all working on the stub's shared store. Registration checks in order: a missing
 * name or password, a phone that isn't 1 followed by ten digits, a phone already registered, then
 * an invite code no user owns. An SMS code is removed once it is used, so it works only once, and
 * a phone with no account gets one on that login. The version reply carries latest only when its
 * versionCode is above the client's.
 */
fun User.toJson(): JsonObject = buildJsonObject {
    put("userId", id)
    put("phone", phone)
    put("name", name)
    put("role", role)
}

private fun authOk(token: String, user: User) = plain(buildJsonObject {
    put("code", 0)
    put("token", token)
    put("user", user.toJson())
})

private val phonePattern = Regex("1\\d{10}")

fun Routes.auth() {
    post("auth/register", auth = false) {
        val name = body.str("name")?.trim().orEmpty()
        val phone = body.str("phone")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        val invite = body.str("ref")?.trim()?.takeIf { it.isNotEmpty() }
        when {
            name.isEmpty() || password.isEmpty() -> fail(1004, "请填写完整信息")
            !phonePattern.matches(phone) -> fail(1005, "手机号格式不正确")
            store.users.any { it.phone == phone } -> fail(1001, "该手机号已注册，请直接登录")
            invite != null && store.users.none { it.inviteCode == invite } -> fail(1006, "邀请码不存在")
            else -> {
                val user = User(store.nextId(), name, phone, password, body.str("role") ?: "user", null, invite)
                store.users += user
                authOk(store.issueToken(user), user)
            }
        }
    }

    post("auth/login", auth = false) {
        val account = (body.str("account") ?: body.str("phone"))?.trim().orEmpty()
        val user = store.users.firstOrNull { it.phone == account || it.name == account }
        if (user == null || user.password != body.str("password")) fail(1002, "账号或密码错误")
        else authOk(store.issueToken(user), user)
    }

    get("auth/me") {
        plain(buildJsonObject { put("code", 0); put("user", me.toJson()) })
    }

    post("sms/send", auth = false) {
        val phone = body.str("phone")?.trim().orEmpty()
        if (!phonePattern.matches(phone)) {
            plain(buildJsonObject { put("success", false); put("message", "手机号格式不正确") })
        } else {
            val code = Random.nextInt(100000, 1000000).toString()
            store.smsCodes[phone] = code
            println("[stub sms] code for $phone (${body.str("scene") ?: "login"}): $code")
            plain(buildJsonObject { put("success", true); put("id", "sms-${store.nextId()}") })
        }
    }

    post("auth/sms-login", auth = false) {
        val phone = body.str("phone")?.trim().orEmpty()
        val code = body.str("code")?.trim().orEmpty()
        if (code.isEmpty() || store.smsCodes[phone] != code) {
            fail(1003, "验证码错误或已失效")
        } else {
            store.smsCodes.remove(phone)
            // A phone that has no account yet gets one on its first SMS login.
            val user = store.users.firstOrNull { it.phone == phone }
                ?: User(store.nextId(), "同学${phone.takeLast(4)}", phone, "", "user", null, null).also { store.users += it }
            authOk(store.issueToken(user), user)
        }
    }
}

fun Routes.app() {
    get("doudou/version", auth = false) {
        val latest = store.latestVersion
        val clientCode = query["versionCode"]?.toIntOrNull() ?: 0
        val hasUpdate = latest.versionCode > clientCode
        val url = if (latest.downloadUrl.startsWith("/")) server.origin + latest.downloadUrl else latest.downloadUrl
        ok(buildJsonObject {
            if (hasUpdate) {
                put("latest", buildJsonObject {
                    put("versionCode", latest.versionCode)
                    put("versionName", latest.versionName)
                    put("downloadUrl", url)
                    put("notes", latest.notes)
                    put("force", latest.force)
                    put("minSupportedCode", latest.minSupportedCode)
                    put("publishedAt", latest.publishedAt)
                })
            }
            put("hasUpdate", hasUpdate)
            put("mustUpdate", hasUpdate && (latest.force || clientCode < latest.minSupportedCode))
            put("client", buildJsonObject { put("versionCode", clientCode); put("versionName", query["versionName"].orEmpty()) })
            put("checkedAt", store.now())
            put("channel", buildJsonObject {
                put("channel", query["channel"] ?: "internal")
                put("explicit", query.containsKey("channel"))
            })
        })
    }
}
