/*
 * Sends the current text of the password state as the child's new password.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

internal suspend fun childPasswordSet(
    api: ApiClient,
    childId: String,
    password: MutableState<String>
) = api.setChildPassword(childId, password.value)
