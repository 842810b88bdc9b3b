/*
 * Loads a child's ChildActivity by id straight from ApiClient.childActivity.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ChildActivity

internal suspend fun childActivityFetch(
    api: ApiClient,
    childId: String
): ChildActivity = api.childActivity(childId)
