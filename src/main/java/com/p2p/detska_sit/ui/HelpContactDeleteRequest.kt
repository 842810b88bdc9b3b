/*
 * Sends a delete for a help contact, identified by the school and the contact's id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.HelpContact

internal suspend fun deleteHelpContactRequest(api: ApiClient, schoolId: String, contact: HelpContact) {
    api.deleteHelpContact(schoolId, contact.id)
}
