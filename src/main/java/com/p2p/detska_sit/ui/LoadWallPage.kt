/*
 * Loads a wall's first page: the children feed when id equals childrenWall, otherwise that group's
 * posts.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPage

internal suspend fun loadWallPage(id: String, childrenWall: String, api: ApiClient): WallPage = if (id == childrenWall) api.childrenPosts() else api.groupPosts(id)
