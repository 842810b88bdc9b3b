package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Записка ребёнка — текст + напоминание. */
@Serializable
data class Note(
    val id: String,
    val text: String,
    val remindAt: String? = null,      // время напоминания
    val remindLabel: String? = null,   // подпись напоминания для показа
    val done: Boolean = false,
    /** Кому из родных записка видна. */
    val sharedWith: List<NotePerson> = emptyList(),
    /** Чья записка. */
    val owner: NotePerson? = null
)
