/*
 * Removes a user from a school through removeSchoolMember, passing the school's id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient

internal suspend fun removeSchoolAdmin(client: ApiClient, school: AdminSchool, userId: String) {
        client.removeSchoolMember(school.id, userId)
    }
