/*
 * Serializable heartbeat holding one restriction, which defaults to Restriction() when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Heartbeat(
    val restriction: Restriction = Restriction(),
)
