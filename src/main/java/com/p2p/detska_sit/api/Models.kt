/*
 * Shared constants that pair role, group-type and weekday codes with labels translated through tr
 * when the file's values are initialised, plus role sets and a student-role check.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr

/**
 * Five weekday abbreviations, Monday through Friday, indexed from zero.
 */
val DAY_NAMES: List<String> = listOf(tr("Po"), tr("Út"), tr("St"), tr("Čt"), tr("Pá"))

val GROUP_TYPE_LABELS: Map<String, String> =
    mapOf("CLASS" to tr("Třída"), "CLUB" to tr("Kroužek"), "OTHER" to tr("Skupina"))

/**
 * Ordered code-to-label pairs; the four STUDENT_ codes here are the ones isStudentRole accepts.
 */
val ROLE_OPTIONS: List<Pair<String, String>> =
    listOf(
        "STUDENT_A" to tr("Žák 6–9 let"),
        "STUDENT_B" to tr("Žák 10–12 let"),
        "STUDENT_C" to tr("Žák 13–14 let"),
        "STUDENT_D" to tr("Student 15–18 let"),
        "PARENT" to tr("Rodič"),
        "TEACHER" to tr("Učitel"),
        "CLASS_TEACHER" to tr("Třídní učitel"),
        "METHODIST" to tr("Metodik"),
        "MODERATOR" to tr("Moderátor"),
        "SCHOOL_ADMIN" to tr("Správce školy"),
        "ADMIN" to tr("Administrátor"),
    )

val ADMIN_ONLY_ROLES: Set<String> = setOf("SCHOOL_ADMIN", "ADMIN")

/** Roles that may be assigned the school admin position. */
val SCHOOL_ADMIN_ELIGIBLE_ROLES: Set<String> = setOf("SCHOOL_ADMIN", "TEACHER", "CLASS_TEACHER", "METHODIST")

/**
 * Matches by prefix, so any code starting with STUDENT_, such as STUDENT_C, counts, while PARENT
 * does not.
 */
fun isStudentRole(role: String): Boolean = role.startsWith("STUDENT_")
