/*
 * Fetches one CMS page view by id; a null API result passes through unchanged.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsPageView

suspend fun loadCmsPage(api: ApiClient, pageId: String): CmsPageView? = api.cmsView(pageId)
