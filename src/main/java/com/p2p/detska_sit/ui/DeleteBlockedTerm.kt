/*
 * Deletes a blocked term by id and passes on the API's optional reply.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BlockedTerm

internal suspend fun deleteBlockedTerm(api: ApiClient, term: BlockedTerm): String? = api.deleteTerm(term.id)
