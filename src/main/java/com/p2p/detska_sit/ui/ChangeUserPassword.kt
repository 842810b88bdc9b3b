/*
 * Sets the user's password to p via setChildPassword, then empties the password state only if that
 * call does not throw.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

suspend fun changeUserPassword(
    client: ApiClient,
    user: AdminUser,
    password: MutableState<String>,
    p: String,
) {
    client.setChildPassword(user.id, p)
    password.value = ""
}
