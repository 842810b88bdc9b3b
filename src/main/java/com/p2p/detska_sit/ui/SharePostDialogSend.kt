/*
 * Shares a post to target with the note trimmed; any exception propagates to the caller.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

internal suspend fun sharePostDialogSend( api: ApiClient, target: String, postId: String, note: MutableState<String>, ) { api.sharePost(target, postId, note.value.trim()) }
