/*
 * Approves a blocked term through the API's decide call, keyed by the term's id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BlockedTerm

/** Allows a blocked term. */
internal suspend fun allowBlockedTerm(api: ApiClient, term: BlockedTerm) {
    api.decideTerm(term.id, approve = true)
}
