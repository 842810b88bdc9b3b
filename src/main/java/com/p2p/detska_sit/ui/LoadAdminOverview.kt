/*
 * Fetches the admin overview from the API client and returns it as is.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminOverview
import com.p2p.detska_sit.api.ApiClient

suspend fun loadAdminOverview(api: ApiClient): AdminOverview =
    api.adminOverview()
