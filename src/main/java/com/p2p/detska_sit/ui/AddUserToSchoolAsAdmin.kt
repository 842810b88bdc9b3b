/*
 * Grants the user the ADMIN role in the given school through a single addSchoolMember request.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

suspend fun addUserToSchoolAsAdmin(
    client: ApiClient,
    school: AdminSchool,
    user: AdminUser,
) {
    client.addSchoolMember(
        school.id,
        user.id,
        "ADMIN"
    )
}
