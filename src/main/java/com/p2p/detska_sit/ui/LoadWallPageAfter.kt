/*
 * Loads the page after a given post, using its createdAt as the cursor for the children or group
 * feed; groupId must hold a value when children is false, or the !! throws.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPage
import com.p2p.detska_sit.api.WallPost

internal suspend fun loadWallPageAfter(children: Boolean, api: ApiClient, last: WallPost, groupId: MutableState<String?>): WallPage = if (children) api.childrenPosts(last.createdAt) else api.groupPosts(groupId.value!!, last.createdAt)
