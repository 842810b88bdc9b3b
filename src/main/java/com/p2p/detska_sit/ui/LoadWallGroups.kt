/*
 * Fetches the wall groups by delegating straight to the API client.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallGroup

internal suspend fun loadWallGroups(api: ApiClient): List<WallGroup> =
    api.wallGroups()
