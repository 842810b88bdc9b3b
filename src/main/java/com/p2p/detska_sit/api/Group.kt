package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing id, name, type, school or myRole
 * fails.
 */
@Serializable
data class Group(
    val id: String,
    val name: String,
    val type: String,
    val school: SchoolRef,
    /** Роль текущего пользователя в группе */
    val myRole: String,
    /** ФИО классного руководителя */
    val headTeacher: String? = null,
    /** Произвольное расписание-строка */
    val schedule: String? = null,
    /** Структурированное расписание уроков */
    val timetable: List<Lesson> = emptyList(),
    val members: List<GroupMember> = emptyList(),
)
