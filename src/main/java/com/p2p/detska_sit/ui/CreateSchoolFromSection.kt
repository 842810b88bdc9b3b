/*
 * Passes the name and city state values to createSchool and resets both to empty strings once that
 * call returns normally.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

suspend fun createSchoolFromSection(client: ApiClient, name: MutableState<String>, city: MutableState<String>) {
    client.createSchool(name.value, city.value)
    name.value = ""
    city.value = ""
}
