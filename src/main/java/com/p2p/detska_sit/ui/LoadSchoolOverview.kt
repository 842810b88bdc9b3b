/*
 * Fetches the admin overview of one school by its id through the client.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminOverview
import com.p2p.detska_sit.api.ApiClient

private suspend fun loadSchoolOverview(client: ApiClient, schoolId: String): AdminOverview =
        client.adminSchool(schoolId)
