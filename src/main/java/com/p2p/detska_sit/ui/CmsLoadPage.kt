package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsPageEdit

/** Fetch one page for editing. */
internal suspend fun loadCmsPageEdit(api: ApiClient, pageId: String): CmsPageEdit = api.cmsPage(pageId)
