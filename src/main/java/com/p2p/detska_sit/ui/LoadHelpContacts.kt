/*
 * Fetches the help contacts of one school and returns that list directly.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.HelpContact

suspend fun loadHelpContacts(api: ApiClient, schoolId: String): List<HelpContact> {
    return api.schoolHelpContacts(schoolId)
}
