package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Пользователь админ-панели. */
@Serializable
data class AdminUser(
    val id: String,
    val username: String,                 // логин
    val email: String? = null,
    val name: String,                     // ФИО
    val firstName: String? = null,
    val lastName: String? = null,
    val role: String,
    val roleLabel: String,
    val schoolIds: List<String> = emptyList(),
    val grade: Int? = null,               // класс
    val birthDate: String? = null,        // дата рождения
    val phone: String? = null,
    val roles: List<String> = emptyList(),
    val roleLabels: List<String> = emptyList(),
    val bio: String? = null,
    val hasPhoto: Boolean = false,
    val isDemo: Boolean = false,          // демо-аккаунт
) {
    /** Все роли; если список ролей пуст — основная роль. */
    val allRoles: List<String> get() = roles.ifEmpty { listOf(role) }
}
