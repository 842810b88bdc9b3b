package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The id of a newly created page. */
@Serializable
data class CmsCreated(val id: String)
