/*
 * Reads the password state once and sends that string with the child's id to the API.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.PublicUser

suspend fun setNewChildPassword(
    api: ApiClient,
    child: PublicUser,
    password: MutableState<String>
) {
    val value = password.value
    api.setChildPassword(child.id, value)
}
