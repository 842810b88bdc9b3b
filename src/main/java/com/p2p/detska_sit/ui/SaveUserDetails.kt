/*
 * Sends a user's edited profile fields in one updateUser request, then calls onClose. The seven
 * common fields are always sent. Students also send grade and birthDate, and everyone else sends
 * extraRoles instead. onClose is skipped if the request throws.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun saveUserDetails(
    client: ApiClient,
    user: AdminUser,
    onClose: () -> Unit,
    student: Boolean,
    username: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    bio: MutableState<String>,
    role: MutableState<String>,
    grade: MutableState<String>,
    birthDate: MutableState<String>,
    extra: MutableState<List<String>>,
) {
    client.updateUser(user.id, buildJsonObject {
        put("username", username.value)
        put("firstName", firstName.value)
        put("lastName", lastName.value)
        put("email", email.value)
        put("phone", phone.value)
        put("bio", bio.value)
        put("role", role.value)
        // Example: with student false, role TEACHER and extra [TEACHER, COACH], the request sends
        // extraRoles [COACH].
        if (student) {
            put("grade", grade.value)
            put("birthDate", birthDate.value)
        } else {
            // The primary role is not repeated among the extra roles
            put("extraRoles", JsonArray(extra.value.filter { it != role.value }.map { JsonPrimitive(it) }))
        }
    })
    onClose()
}
