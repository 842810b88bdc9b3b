/*
 * The replacement server's seed: one small school with a user of each kind (README lists the
 * logins). Areas seed their own data (posts, notes, ...) beside their routes.
 */
package server

fun StubServer.seed() {
    fun person(id: String, login: String, password: String, first: String, last: String, role: String) =
        User(id, login, password, first, last, role, "$login@skola.example").also { users += it }

    val admin = person("u1", "admin", "admin123", "Alena", "Správcová", "ADMIN")
    val principal = person("u2", "reditel", "reditel123", "Petr", "Ředitel", "SCHOOL_ADMIN")
    val teacher = person("u3", "ucitelka", "ucitelka123", "Jana", "Nováková", "CLASS_TEACHER")
    val parent = person("u4", "rodic", "rodic123", "Martin", "Dvořák", "PARENT")
    val small = person("u5", "ema", "ema123", "Ema", "Dvořáková", "STUDENT_A").apply {
        email = null; avatarPreset = "cat"; picturePassword = listOf("apple", "dog", "star")
        birthDate = "2018-05-02"; grade = "2"
    }
    val pupil = person("u6", "tomas", "tomas123", "Tomáš", "Dvořák", "STUDENT_C").apply {
        email = null; avatarPreset = "owl"; birthDate = "2012-03-14"; grade = "8"
    }
    val moderator = person("u7", "moderator", "moderator123", "Marek", "Hlídal", "MODERATOR")
    admin.avatarPreset = "lion"; principal.avatarPreset = "bear"; teacher.avatarPreset = "panda"

    val school = School("s1", "ZŠ Lipová", "Brno", "Lipová 12", "+420 500 100 200", "info@zslipova.example", "zslipova.example")
    school.admins += principal.id
    school.members += mapOf(principal.id to "ADMIN", teacher.id to "MEMBER", parent.id to "MEMBER", small.id to "MEMBER", pupil.id to "MEMBER", moderator.id to "MEMBER")
    schools += school

    val classGroup = Group("g1", school.id, "2.A", "CLASS").apply {
        members += mapOf(teacher.id to "LEADER", small.id to "MEMBER")
        loginCode = "ABC123"
    }
    val club = Group("g2", school.id, "Robotika", "CLUB").apply {
        members += mapOf(teacher.id to "LEADER", pupil.id to "MEMBER", small.id to "MEMBER")
    }
    val older = Group("g3", school.id, "8.B", "CLASS").apply {
        members += mapOf(teacher.id to "MEMBER", pupil.id to "MEMBER")
    }
    groups += listOf(classGroup, club, older)

    bells[school.id] = listOf(
        listOf("07:05", "07:50"), listOf("08:00", "08:45"), listOf("08:55", "09:40"), listOf("10:00", "10:45"),
        listOf("10:55", "11:40"), listOf("11:50", "12:35"), listOf("12:45", "13:30"),
    )
    fun lesson(group: Group, day: Int, period: Int, subject: String, room: String?, teacher: User?) {
        lessons += LessonRecord("l${lessons.size + 1}", group.id, day, period, subject, room, teacher?.id)
    }
    lesson(classGroup, 1, 1, "Čeština", "12", teacher)
    lesson(classGroup, 1, 2, "Matematika", "12", teacher)
    lesson(classGroup, 2, 1, "Prvouka", "12", teacher)
    lesson(classGroup, 3, 3, "Tělocvik", "tělocvična", null)
    lesson(club, 3, 6, "Robotika", "dílna", teacher)
    lesson(older, 1, 1, "Dějepis", "21", teacher)
    lesson(older, 1, 2, "Fyzika", "21", null)
    lesson(older, 4, 3, "Angličtina", "22", null)

    parentLinks += parent.id to small.id
    parentLinks += parent.id to pupil.id

    notify(pupil, "message", teacher.name, "Nezapomeň na úkol z matematiky.", "messages")
}
