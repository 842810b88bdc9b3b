/*
 * Links a parent and a child by id, then clears both selections; these resets run only if the call
 * returns normally.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

internal suspend fun linkParentAndClear(
    api: ApiClient,
    parent: String,
    child: String,
    parentId: MutableState<String?>,
    childId: MutableState<String?>
) {
    api.linkParent(parent, child)
    parentId.value = null
    childId.value = null
}
