/*
 * Sends a built-in term's phrase and its disabled flag, as held, to the API and returns the reply.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BuiltInTerm

internal suspend fun setBuiltInTermAction(api: ApiClient, term: BuiltInTerm): String? =
    api.setBuiltInTerm(term.phrase, term.disabled)
