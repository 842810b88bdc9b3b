/*
 * Serializable value holding just a page's id and title.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsPageRef(val id: String, val title: String)
