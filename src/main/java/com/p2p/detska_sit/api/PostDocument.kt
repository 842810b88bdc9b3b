package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Meta info for a file attachment.
 * @param id identifies the attachment.
 * @param url is where the file can be fetched from.
 * @param name is the name of the file.
 * @param size is the file size, 0 when not given.
 */
@Serializable
data class PostDocument (
    val id: String,
    val url: String,
    val name: String,
    val size: Long = 0
)
