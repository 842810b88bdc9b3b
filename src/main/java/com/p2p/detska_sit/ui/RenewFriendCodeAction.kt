/*
 * Asks the API for a new friend code and returns Unit, ignoring any result.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient

internal suspend fun renewFriendCodeAction(api: ApiClient) {
    api.renewFriendCode()
}
