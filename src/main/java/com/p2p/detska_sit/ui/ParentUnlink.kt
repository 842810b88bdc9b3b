/*
 * Removes a parent-child link using the parent and child ids stored on it.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ParentLink

internal suspend fun unlinkParentRequest(api: ApiClient, link: ParentLink) {
    api.unlinkParent(link.parentId, link.childId)
}
