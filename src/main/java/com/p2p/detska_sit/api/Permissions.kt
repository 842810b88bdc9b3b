/*
 * Serializable set of edit flags for name, email and password, with a bio length cap and an avatar
 * mode string.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Permissions(
    val canEditName: Boolean,
    val canEditEmail: Boolean,
    val canChangePassword: Boolean,
    val bioMaxLength: Int,
    val avatarMode: String
)
