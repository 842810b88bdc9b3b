/*
 * Serializable page of directory items with paging counts; a missing regions field decodes as an
 * empty list.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryResult(
    val items: List<DirectoryItem>,
    val total: Int,
    val page: Int,
    val pages: Int,
    val inSystemCount: Int,
    val regions: List<String> = emptyList(),
)
