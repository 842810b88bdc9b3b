package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPost

// Appends the next wall page after the last loaded post, or shows the error message.
internal suspend fun wallLoadMore(
    posts: List<WallPost>,
    children: Boolean,
    api: ApiClient,
    groupId: MutableState<String?>,
    wall: MutableState<List<WallPost>>,
    hasMore: MutableState<Boolean>,
    msg: MutableState<UiMessage?>,
) {
    // An empty list has no post to page after, so nothing is requested.
    val last = posts.lastOrNull() ?: return
    val result = runAction(null) { loadWallPageAfter(children, api, last, groupId) }
    val page = result.first
    val err = result.second
    if (page != null) {
        wall.value = posts + page.posts
        hasMore.value = page.more
    } else {
        // On failure the wall and hasMore keep their previous values.
        msg.value = err
    }
}
