/*
 * Serializable value holding one link's id, display title and href target.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsLink(val id: String, val title: String, val href: String)
