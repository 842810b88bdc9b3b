package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The session token that a login returns. */
@Serializable
data class TokenResponse(val token: String)
