/*
 * Removes the user's membership in the school, then calls onClose; a throwing request skips
 * onClose.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

suspend fun removeUserFromSchool(
    client: ApiClient,
    school: AdminSchool,
    user: AdminUser,
    onClose: () -> Unit,
) {
    client.removeSchoolMember(
        school.id,
        user.id
    )
    onClose()
}
