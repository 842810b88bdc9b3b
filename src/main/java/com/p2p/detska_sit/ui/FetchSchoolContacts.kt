/*
 * Returns the school contacts by suspending on the given client's schoolContacts call, passing its
 * result through.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.SchoolContact

suspend fun fetchSchoolContacts(client: ApiClient): List<SchoolContact> = client.schoolContacts()
