/*
 * Returns the API client's release data as is; any exception propagates.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ReleasesData

suspend fun fetchReleases(api: ApiClient): ReleasesData = api.releases()
