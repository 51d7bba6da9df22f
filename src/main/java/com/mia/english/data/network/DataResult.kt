package com.mia.english.data.network

/**
 * 仓库调用的统一结果：成功带数据，失败带错误码、文案与原始异常。
 *
 * HTTP 错误以状态码为 code，网络与其他异常为 -1；只给 message 的失败也取 -1。
 */
sealed class DataResult<out T> {
    data class Success<out T>(val data: T) : DataResult<T>()

    data class Failure(
        val code: Int = -1,
        val message: String,
        val cause: Throwable? = null,
    ) : DataResult<Nothing>()
}
