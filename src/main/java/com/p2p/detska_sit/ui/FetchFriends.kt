/*
 * Suspend wrapper that returns whatever api.friends() returns, unchanged.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient

internal suspend fun fetchFriends(api: ApiClient) = api.friends()
