/*
 * Serializable group record; none of its four string fields has a default, so decoding needs all
 * of them.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsOwnerGroup(val id: String, val name: String, val type: String, val schoolName: String)
