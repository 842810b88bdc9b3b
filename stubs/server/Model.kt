/* The replacement server's data, held in memory (see Server.kt). */
package server

import com.p2p.detska_sit.api.AvatarDto
import com.p2p.detska_sit.api.HelpContact
import com.p2p.detska_sit.api.ROLE_OPTIONS
import com.p2p.detska_sit.api.PublicUser

class User(
    val id: String,
    var login: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var role: String,
    var email: String? = null,
) {
    var bio: String? = null
    var avatarPreset: String? = "fox"
    var photoUrl: String? = null
    var pendingPhotoUrl: String? = null
    var theme: String = "system"
    var locale: String? = null
    var weekendQuiet: Boolean = true
    val notify = mutableMapOf("notifyMessages" to true, "notifyPosts" to true, "notifyEvents" to true, "notifyReminders" to true)
    var picturePassword: List<String>? = null
    var birthDate: String? = null
    var grade: String? = null
    var lastActive: String? = null
    /** Roles the person holds besides [role] (a teacher who is also a parent, ...). */
    var extraRoles: List<String> = emptyList()
    var phone: String? = null

    val name: String get() = "$firstName $lastName".trim()
    val isStudent: Boolean get() = role.startsWith("STUDENT_")
    val roleLabel: String get() = ROLE_OPTIONS.firstOrNull { it.first == role }?.second ?: role
    val avatar: AvatarDto get() = AvatarDto(avatarPreset, photoUrl)

    fun public() = PublicUser(id, name, role, roleLabel, bio, avatar)
}

class School(
    val id: String,
    var name: String,
    var city: String? = null,
    var address: String? = null,
    var phone: String? = null,
    var email: String? = null,
    var web: String? = null,
) {
    val admins = mutableSetOf<String>()
    /** user id to role (ADMIN or MEMBER) */
    val members = mutableMapOf<String, String>()
    /** whom pupils and parents may turn to for help */
    val helpContacts = mutableListOf<HelpContact>()
}

class Group(val id: String, val schoolId: String, var name: String, var type: String) {
    /** user id to role (LEADER or MEMBER) */
    val members = mutableMapOf<String, String>()
    var loginCode: String? = null

    fun leads(user: User) = members[user.id] == "LEADER"
}

/** One lesson of a group's timetable; period is an index into the school's bells. */
data class LessonRecord(
    val id: String,
    val groupId: String,
    val day: Int,
    val period: Int,
    val subject: String,
    val room: String?,
    val teacherId: String?,
)

class Notification(
    val id: String,
    val userId: String,
    val type: String,
    val actor: String,
    val context: String,
    val body: String,
    val link: String?,
    val createdAt: String,
    var read: Boolean = false,
)

/** A report of a post, comment or message (the wall and the messages add them); the moderation queue reads them. */
class Report(
    val id: String,
    val reporterId: String,
    val targetType: String,
    val targetId: String,
    val reason: String,
    val createdAt: String,
    val imageUrl: String? = null,
    val excerpt: String = "",
    val authorId: String? = null,
    val recipientId: String? = null,
)

/** One line of the audit log: who did what to what, and the schools the actor belonged to then. */
class AuditRecord(val id: String, val actor: User, val action: String, val target: String, val createdAt: String, val schoolIds: List<String>)

/** One user's emoji on a post, comment or message (POST /api/reactions). */
class Reaction(val targetType: String, val targetId: String, val userId: String, val emoji: String)
