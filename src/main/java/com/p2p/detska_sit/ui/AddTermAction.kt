/*
 * Reads the add-term form's current state values and sends them to the API, returning its reply.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

/**
 * Only the phrase is trimmed; category and exception flag pass through unchanged.
 */
internal suspend fun addTermAction(
    api: ApiClient,
    phrase: MutableState<String>,
    category: MutableState<String>,
    exception: MutableState<Boolean>,
): String = api.addTerm(phrase.value.trim(), category.value, exception.value)
