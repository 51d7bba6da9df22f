/*
 * Keeps the login session (token, user id, role, name, phone) and a pending invite code in one
 * preferences DataStore. The flows emit on every change, while the suspend getters read one
 * snapshot via first(). Every key is stored as text, and get hands all callers one shared
 * instance.
 */
package com.mia.english.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 会话的 preferences DataStore（单例）。 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "doudou_session")

/**
 * 基于 DataStore 的简单会话仓库：保存 token 与当前用户信息。
 */
class TokenStore(private val context: Context) {

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }
    // True only for a non-empty token, so an empty string saved by saveToken still counts as
    // logged out.
    val isLoggedInFlow: Flow<Boolean> = context.dataStore.data.map { !it[Keys.TOKEN].isNullOrEmpty() }

    suspend fun token(): String? = context.dataStore.data.first()[Keys.TOKEN]

    // The id is stored as text, so a missing or non-numeric value yields null.
    suspend fun userId(): Long? = context.dataStore.data.first()[Keys.USER_ID]?.toLongOrNull()

    suspend fun role(): String? = context.dataStore.data.first()[Keys.ROLE]

    suspend fun name(): String? = context.dataStore.data.first()[Keys.NAME]

    suspend fun phone(): String? = context.dataStore.data.first()[Keys.PHONE]

    suspend fun pendingInviteCode(): String? = context.dataStore.data.first()[Keys.INVITE]

    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[Keys.TOKEN] = token }
    }

    /** 保存完整登录会话 */
    suspend fun saveSession(token: String, userId: Long, role: String, name: String, phone: String) {
        // All five fields go in one edit transaction, so readers never see a half-written session.
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USER_ID] = userId.toString()
            it[Keys.ROLE] = role
            it[Keys.NAME] = name
            it[Keys.PHONE] = phone
        }
    }

    /** 暂存邀请码 */
    suspend fun savePendingInvite(code: String) {
        context.dataStore.edit { it[Keys.INVITE] = code }
    }

    suspend fun clear() {
        // Removes every key, including the pending invite code, not only the session fields.
        context.dataStore.edit { it.clear() }
    }

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("userId")
        val ROLE = stringPreferencesKey("role")
        val NAME = stringPreferencesKey("name")
        val PHONE = stringPreferencesKey("phone")
        val INVITE = stringPreferencesKey("pendingInviteCode")
    }

    companion object {
        @Volatile
        private var instance: TokenStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * stops two threads each building an instance.
         */
        fun get(context: Context): TokenStore =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                instance ?: TokenStore(context.applicationContext).also { instance = it }
            }
    }
}
