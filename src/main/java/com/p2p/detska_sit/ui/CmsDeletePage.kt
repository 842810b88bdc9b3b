package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient

/** Ask the server to delete one page. */
internal suspend fun deleteCmsPage(api: ApiClient, pageId: String) {
    // Nothing is read back; the caller learns only completion or failure.
    api.cmsDelete(pageId)
}
