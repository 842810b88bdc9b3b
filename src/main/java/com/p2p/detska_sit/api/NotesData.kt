/*
 * Serializable notes payload; each field has a default, so missing keys decode as false or empty
 * lists.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class NotesData(
    val canShare: Boolean = false,
    val mine: List<Note> = emptyList(),
    val shared: List<Note> = emptyList(),
    val contacts: List<NotePerson> = emptyList(),
)
