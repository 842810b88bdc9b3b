/*
 * Serializable pair of a status string and a message, encoded with kotlinx.serialization.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class TermAdded(val status: String, val message: String)
