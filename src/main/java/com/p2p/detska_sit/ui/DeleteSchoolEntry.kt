/*
 * Passes only the school's id to deleteSchool and does nothing else.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient

suspend fun deleteSchoolEntry(client: ApiClient, school: AdminSchool) {
    client.deleteSchool(school.id)
}
