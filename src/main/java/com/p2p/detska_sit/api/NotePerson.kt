package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Человек, связанный с запиской: автор или тот, кому она видна. */
@Serializable
data class NotePerson(
    val id: String,
    val name: String,
    val relation: String = ""
)
