/*
 * Serializable record of four strings; only label may be absent when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginEntry(val type: String, val client: String, val createdAt: String, val label: String = "")
