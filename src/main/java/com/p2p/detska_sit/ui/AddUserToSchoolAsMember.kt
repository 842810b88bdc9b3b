/*
 * Adds the user to the given school with the MEMBER role through one addSchoolMember request.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

suspend fun addUserToSchoolAsMember(
    client: ApiClient,
    school: AdminSchool,
    user: AdminUser,
) {
    client.addSchoolMember(
        school.id,
        user.id,
        "MEMBER"
    )
}
