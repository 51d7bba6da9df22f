package com.mia.english.data.network

/**
 * 会话层所需的窄读写接口：引导状态、AI 宠名字、孩子昵称及取名的持久化。
 * 各调用均为 `suspend`。
 */
interface CompanionPrefs {
    /** 是否已完成 AI 宠引导。 */
    suspend fun onboarded(): Boolean

    /** 当前 AI 宠名字。 */
    suspend fun companionName(): String?

    /** 当前孩子昵称。 */
    suspend fun childName(): String?

    /**
     * 把取名结果持久化为当前 companionName / childName，连同选填的年级。
     */
    suspend fun saveNaming(companionName: String, childName: String, grade: String = "")
}
