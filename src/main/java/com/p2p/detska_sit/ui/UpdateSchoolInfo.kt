/*
 * Collects six form fields into a JSON object and sends it with the school's id to updateSchool,
 * reading each state value once when the object is built.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun updateSchoolInfo(client: ApiClient, school: AdminSchool, name: MutableState<String>, city: MutableState<String>, address: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, web: MutableState<String>) {
    client.updateSchool(
        school.id,
        buildJsonObject {
            put("name", name.value)
            put("city", city.value)
            put("address", address.value)
            put("phone", phone.value)
            put("email", email.value)
            put("web", web.value)
        }
    )
}
