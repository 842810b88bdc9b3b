/*
 * Deletes the profile photo and returns the profile the API sends back.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile

internal suspend fun removePhoto(api: ApiClient): Profile = api.removePhoto()
