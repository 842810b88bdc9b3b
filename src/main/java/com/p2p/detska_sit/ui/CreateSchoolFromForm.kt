/*
 * Sends the current name and city values to createSchool, then empties both fields; if that call
 * throws, the fields keep what was typed.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

suspend fun createSchoolFromForm(client: ApiClient, name: MutableState<String>, city: MutableState<String>) {
    client.createSchool(name.value, city.value)
    name.value = ""
    city.value = ""
}
