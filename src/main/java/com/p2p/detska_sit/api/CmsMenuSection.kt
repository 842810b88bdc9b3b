/*
 * Serializable menu section; links decodes to an empty list when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsMenuSection(val title: String, val kind: String, val links: List<CmsLink> = emptyList())
