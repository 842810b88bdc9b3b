/*
 * Bundles everything a wall screen needs into one object that can be invoked as a composable:
 * flags, the group, a coroutine scope, the API client, callbacks and mutable UI state. Calling it
 * forwards every stored value, plus the caller's column scope, to wallScreenBody.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallGroup
import com.p2p.detska_sit.api.WallPost
import kotlinx.coroutines.CoroutineScope

internal class WallScreenContent(
    private val isOwner: Boolean,
    private val group: WallGroup,
    private val isEditable: Boolean,
    private val groupName: String,
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val selected: MutableState<WallGroup?>,
    private val likes: MutableState<Map<String, Boolean>>,
    private val comments: MutableState<Map<String, String>>,
    private val editing: MutableState<WallPost?>,
    private val draft: MutableState<String>,
    private val error: MutableState<UiMessage?>,
    private val loading: MutableState<Boolean>,
    private val onDelete: (WallPost) -> Unit,
    private val onOpen: () -> Unit,
    private val title: String,
    private val reloadKey: MutableState<Int>,
    private val pending: MutableState<Set<String>>,
    private val result: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The argument order must match wallScreenBody's parameters. Because isOwner and
        // isEditable are both Booleans, and groupName and title are both Strings, swapping either
        // pair would still compile.
        wallScreenBody(isOwner, group, isEditable, groupName, scope, client, selected, likes, comments, editing, draft, error, loading, onDelete, onOpen, title, reloadKey, pending, result, columnScope)
    }
}
