/*
 * Passes the current text of codeState to api.lookupFriend and returns its result.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

internal suspend fun lookupFriendAction(api: ApiClient, codeState: MutableState<String>) =
    api.lookupFriend(codeState.value)
