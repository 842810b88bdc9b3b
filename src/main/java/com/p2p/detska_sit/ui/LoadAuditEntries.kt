/*
 * Fetches audit entries for an optional school id, using the current query text with surrounding
 * whitespace trimmed.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.AuditEntry

internal suspend fun loadAuditEntries(
    api: ApiClient,
    schoolId: String?,
    query: MutableState<String>,
): List<AuditEntry> = api.audit(query.value.trim(), schoolId)
