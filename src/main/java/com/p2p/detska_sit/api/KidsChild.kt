/*
 * Serializable record of one child; a missing avatar field decodes to a default AvatarDto.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class KidsChild(val id: String, val name: String,
                     val avatar: AvatarDto = AvatarDto()
)
