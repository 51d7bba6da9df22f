/*
 * Wraps a suspend call that returns an ApiEnvelope and converts the envelope into a DataResult
 * when invoked; the class is private to this file.
 */
package com.mia.english.data.repo

import com.mia.english.data.model.ApiEnvelope
import com.mia.english.data.network.DataResult

private class EnvLambda(private val block: suspend () -> ApiEnvelope<*>) {
    // 把 ApiEnvelope 转成 DataResult：code == 0 视为成功，data 为空时返回 Unit
    suspend operator fun invoke(): DataResult<*> {
        val e = block()
        return if (e.code == 0) DataResult.Success(e.data ?: Unit)
        else DataResult.Failure(e.code, e.message ?: "请求失败")
    }
}
