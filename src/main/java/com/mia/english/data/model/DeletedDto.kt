/*
 * Serializable deletion result; absent fields decode to false and zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeletedDto(val deleted: Boolean = false, val errorId: Long = 0)
