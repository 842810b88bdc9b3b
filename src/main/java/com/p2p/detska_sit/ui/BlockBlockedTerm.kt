/*
 * Rejects a blocked term through the same decide call that allowing uses.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BlockedTerm

internal suspend fun blockBlockedTerm(api: ApiClient, term: BlockedTerm) {
    api.decideTerm(term.id, approve = false)
}
