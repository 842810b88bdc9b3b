/*
 * Saves a school's bell times, passing the nested lists to the API as given.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.TimetableSchool

/** Save bells. */
internal suspend fun saveBellsAction(
    api: ApiClient,
    school: TimetableSchool,
    bells: List<List<String>>,
) {
    api.saveBells(school.id, bells)
}
