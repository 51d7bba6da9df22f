/*
 * Stores the companion naming data in a preferences DataStore: two names, an optional grade and an
 * onboarded flag. The flows re-emit on every change to store.data for observers, while the suspend
 * getters read one snapshot and return. saveNaming writes all four keys in a single edit. The
 * companion get hands out one instance per process, built on the applicationContext.
 */
package com.mia.english.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 同伴个性化持久化的 preferences DataStore（单例）。 */
internal val Context.companionDataStore: DataStore<Preferences> by preferencesDataStore(name = "doudou_companion")

/**
 * 同伴个性化（给同伴起名 + 填对方昵称）的本地持久化，走 DataStore。
 *
 * 它落在 [companionDataStore]（独立文件 `doudou_companion`），只在用户主动命名时写入。
 * 应用级单例经 [Companion.get] 取；读写规则由 [CompanionPrefs] 接口声明。
 */
class CompanionStore(context: Context) : CompanionPrefs {
    private val store = context.companionDataStore

    /** 同伴的名字；未起名时为 null。 */
    val companionNameFlow: Flow<String?> = store.data.map { it[Keys.COMPANION_NAME] }

    /** 对方（被陪伴的小朋友）的昵称；未填时为 null。 */
    val childNameFlow: Flow<String?> = store.data.map { it[Keys.CHILD_NAME] }

    /** 是否已给同伴起过名字；未写入时为 false。 */
    val onboardedFlow: Flow<Boolean> = store.data.map { it[Keys.ONBOARDED] ?: false }

    // first() suspends until the current preferences are loaded and returns that single snapshot
    // with no later updates; it gives null when the key was never written.
    override suspend fun companionName(): String? = store.data.first()[Keys.COMPANION_NAME]

    override suspend fun childName(): String? = store.data.first()[Keys.CHILD_NAME]

    /** 孩子在起名时填的年级（选填，未填为空串）；未起名时为 null。 */
    suspend fun childGrade(): String? = store.data.first()[Keys.CHILD_GRADE]

    // A missing key defaults to false, the same as onboardedFlow, so a fresh install reads as not
    // onboarded.
    override suspend fun onboarded(): Boolean = store.data.first()[Keys.ONBOARDED] ?: false

    /** 写入去掉首尾空白后的两个名字和年级，并标记为已起名。 */
    override suspend fun saveNaming(companionName: String, childName: String, grade: String) {
        // One transaction: all four keys are written together, so this write never sets onboarded
        // apart from both names.
        store.edit {
            // Trimming turns "  Doudou " into "Doudou"; a blank input is stored as an empty
            // string, not removed, so the getters then return "" rather than null.
            it[Keys.COMPANION_NAME] = companionName.trim()
            it[Keys.CHILD_NAME] = childName.trim()
            it[Keys.CHILD_GRADE] = grade.trim()
            it[Keys.ONBOARDED] = true
        }
    }

    // These strings are the stored key names; renaming one leaves earlier saved values unreadable
    // under the new key.
    private object Keys {
        val COMPANION_NAME = stringPreferencesKey("companion_name")
        val CHILD_NAME = stringPreferencesKey("child_name")
        val CHILD_GRADE = stringPreferencesKey("child_grade")
        val ONBOARDED = booleanPreferencesKey("onboarded")
    }

    companion object {
        /**
         * Volatile lets a write made inside the synchronized block be seen by the unlocked first
         * read in get.
         */
        @Volatile
        private var instance: CompanionStore? = null

        /** 取应用级单例；先用 applicationContext，避免泄漏。 */
        fun get(context: Context): CompanionStore =
            instance ?: synchronized(this) {
                // The second null check under the lock means two threads that both saw null still
                // create only one store.
                instance ?: CompanionStore(context.applicationContext).also { instance = it }
            }
    }
}
