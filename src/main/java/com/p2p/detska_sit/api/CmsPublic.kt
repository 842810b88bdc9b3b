package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Public CMS content: an optional home page and a list of page references. */
@Serializable
data class CmsPublic(val home: CmsHome? = null, val pages: List<CmsPageRef> = emptyList())
