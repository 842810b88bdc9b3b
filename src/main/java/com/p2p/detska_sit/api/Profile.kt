/*
 * Holds a serializable user profile in which most fields have defaults, so only id, name, role,
 * roleLabel, username and permissions are required. Computed members derive admin status, role
 * checks, group leadership and child-management ability from role, roles, memberships and
 * children.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    val role: String,
    val roleLabel: String,
    val bio: String? = null,
    val avatar: AvatarDto = AvatarDto(),
    val username: String,
    val roles: List<String> = emptyList(),
    val roleLabels: List<String> = emptyList(),
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    /** URL фото, ожидающего проверки. */
    val pendingPhotoUrl: String? = null,
    val photoInReview: Boolean = false,
    /** true (дефолт) — тихие выходные. */
    val weekendQuiet: Boolean = true,
    /** Тумблеры личных уведомлений (дефолт — все включены). */
    val notifyMessages: Boolean = true,
    val notifyPosts: Boolean = true,
    val notifyEvents: Boolean = true,
    val notifyReminders: Boolean = true,
    /** Тема приложения (дефолт — system) */
    val theme: String = "system",
    /** Язык интерфейса */
    val locale: String? = null,
    val permissions: Permissions,
    val memberships: List<Membership> = emptyList(),
    val children: List<PublicUser> = emptyList(),
    val parents: List<PublicUser> = emptyList(),
    val schools: List<SchoolAffiliation> = emptyList(),
    val menus: List<Menu> = emptyList(),
    val restriction: Restriction = Restriction()
) {
    /**
     * Checks only the primary role, not the roles list, and the match is case-sensitive.
     */
    val isAdmin: Boolean get() = role == "ADMIN"
    /** Если список ролей пуст, проверяется основная роль. */
    fun hasRole(vararg r: String): Boolean {
        // For example, roles = [] and role = "PARENT" gives ["PARENT"].
        val list = roles.ifEmpty { listOf(role) }
        // Calling with no arguments always returns false.
        return list.any { it in r }
    }
    val leadsGroup: Boolean get() = memberships.any { it.role == "LEADER" }
    /**
     * A user with no children but a LEADER membership still gets true.
     */
    val canManageChildren: Boolean get() = children.isNotEmpty() || leadsGroup
}
