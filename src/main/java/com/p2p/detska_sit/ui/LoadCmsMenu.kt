/*
 * Fetches the CMS menu sections straight from the API client, unchanged.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsMenuSection

suspend fun loadCmsMenu(api: ApiClient): List<CmsMenuSection> = api.cmsMenu()
