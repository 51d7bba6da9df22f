/*
 * Serializable value holding a required amount plus scene, refId, phone, channel, clientIp and
 * cycle fields that have defaults.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Only amount has no default; cycle is the only nullable field.
 */
@Serializable
data class PayCreateRequest(
    val amount: Double,
    val scene: String = "member",
    val refId: String = "",
    val phone: String = "",
    val channel: String = "ALIPAY_WAP",
    val clientIp: String = "",
    val cycle: String? = null
)
