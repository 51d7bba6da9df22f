package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 用户接口的信封 `{code,message,user{...}}`。`user` 可空。
 */
@Serializable
data class UserEnvelope(
    val code: Int = 0,
    val message: String? = null,
    val user: UserDto? = null
)
