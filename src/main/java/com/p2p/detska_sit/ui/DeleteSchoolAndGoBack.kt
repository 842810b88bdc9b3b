/*
 * Deletes the school by its id and then calls onBack; if deleteSchool throws, onBack is never
 * called.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient

suspend fun deleteSchoolAndGoBack(client: ApiClient, school: AdminSchool, onBack: () -> Unit) {
    client.deleteSchool(school.id)
    onBack()
}
