/*
 * Loads the terms overview from the API with no arguments or changes.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.TermsOverview

internal suspend fun fetchTermsOverview(api: ApiClient): TermsOverview = api.terms()
