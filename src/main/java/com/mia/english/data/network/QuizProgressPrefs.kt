/*
 * Suspending load, save and clear of quiz progress; load may return null.
 */
package com.mia.english.data.network

/**
 * 本地持久化练习进度。
 */
interface QuizProgressPrefs {
    suspend fun load(): QuizProgressSnapshot?
    suspend fun save(snapshot: QuizProgressSnapshot)
    suspend fun clear()
}
