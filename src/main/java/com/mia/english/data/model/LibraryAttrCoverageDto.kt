package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Library tagging coverage: number of items and how many of them are tagged.
 */
@Serializable
data class LibraryAttrCoverageDto(val itemCount: Int = 0, val tagged: Int = 0)
