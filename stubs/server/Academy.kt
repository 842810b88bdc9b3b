/*
 * The replacement server: the safety academy (lessons in courses, each unlocked by passing the one
 * before; the server scores the quiz and keeps each user's best score), the help lines, the help
 * contacts of the user's schools, and a parent's view of the children's schools.
 */
package server

import com.p2p.detska_sit.api.AcademyAnswer
import com.p2p.detska_sit.api.AcademyLesson
import com.p2p.detska_sit.api.AcademyLessonRow
import com.p2p.detska_sit.api.AcademyOverview
import com.p2p.detska_sit.api.AcademyQuestion
import com.p2p.detska_sit.api.AcademyResult
import com.p2p.detska_sit.api.AcademySection
import com.p2p.detska_sit.api.ContactPerson
import com.p2p.detska_sit.api.ContactTeacher
import com.p2p.detska_sit.api.HelpContact
import com.p2p.detska_sit.api.HelpLine
import com.p2p.detska_sit.api.HelpLines
import com.p2p.detska_sit.api.HelpSchool
import com.p2p.detska_sit.api.SchoolContact
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** A quiz question with the index of its right option. */
private class Question(val text: String, val options: List<String>, val correct: Int, val explanation: String)

private class Course(val id: String, val name: String, val forStudents: Boolean)

private class AcademyItem(
    val id: String, val course: Course, val title: String, val description: String, val minutes: Int,
    val sections: List<AcademySection>, val quiz: List<Question>,
)

private val KIDS = Course("c1", "Bezpečně na internetu", forStudents = true)
private val ADULTS = Course("c2", "Pro rodiče a učitele", forStudents = false)

private val ITEMS = listOf(
    AcademyItem("a1", KIDS, "Heslo je tajemství", "Proč heslo nikomu neříkat.", 3,
        listOf(AcademySection("Heslo je jako klíč od domu", "Kdo zná tvé heslo, může psát za tebe.", "Heslo smí znát jen rodiče.")),
        listOf(
            Question("Kamarád chce tvé heslo. Co uděláš?", listOf("Řeknu mu ho", "Neřeknu ho nikomu kromě rodičů"), 1, "Heslo patří jen tobě a rodičům."),
            Question("Jaké heslo je lepší?", listOf("1234", "Modry-slon-skace-7"), 1, "Dlouhé heslo se špatně hádá."),
        )),
    AcademyItem("a2", KIDS, "Kdo je na druhé straně?", "Ne každý je tím, za koho se vydává.", 4,
        listOf(AcademySection("Cizí lidé", "Na internetu se může kdokoli vydávat za dítě.", null)),
        listOf(Question("Neznámý člověk tě zve na schůzku. Co uděláš?", listOf("Půjdu", "Řeknu to rodičům"), 1, "Vždy to řekni dospělému, kterému věříš.")),
    ),
    AcademyItem("a3", KIDS, "Když ti někdo ubližuje", "Komu to říct a jak nahlásit zprávu.", 3,
        listOf(AcademySection("Nejsi na to sám", "Zprávu můžeš nahlásit a říct to učiteli.", null)),
        listOf(Question("Někdo ti posílá ošklivé zprávy. Co pomůže?", listOf("Nahlásit je a říct to dospělému", "Mlčet"), 0, "Chyba není v tobě.")),
    ),
    AcademyItem("a4", ADULTS, "Kyberšikana – jak ji poznat", "Varovné signály u dětí.", 5,
        listOf(AcademySection("Signály", "Dítě se vyhýbá telefonu, je zamlklé, nechce do školy.", "Ptejte se klidně a bez výčitek.")),
        listOf(Question("Co udělat jako první?", listOf("Zakázat telefon", "V klidu si s dítětem promluvit"), 1, "Zákaz vede k tomu, že dítě přestane mluvit.")),
    ),
)

/** user id to lesson id to the best score */
private val progress = WeakHashMap<StubServer, MutableMap<String, MutableMap<String, Int>>>()

private fun AcademyItem.passes(score: Int) = score * 3 >= quiz.size * 2

private fun StubServer.academyOf(user: User): List<Pair<AcademyItem, String>> {
    val best = progress.getOrPut(this) { mutableMapOf() }[user.id].orEmpty()
    var open = true
    return ITEMS.filter { it.course.forStudents == user.isStudent }.map { item ->
        val done = best[item.id]?.let(item::passes) == true
        val status = when { done -> "done"; open -> "open"; else -> "locked" }
        // within a course the next lesson opens once this one is passed
        open = done || item.course != ITEMS.getOrNull(ITEMS.indexOf(item) + 1)?.course
        item to status
    }
}

private fun Call.academyItem(): AcademyItem {
    val (item, status) = server.academyOf(user).firstOrNull { it.first.id == param("id") } ?: throw HttpError(404, "Lekce nenalezena.")
    if (status == "locked") throw HttpError(403, "Nejdřív dokonči předchozí lekci.")
    return item
}

private val TEACHER_ROLES = setOf("TEACHER", "CLASS_TEACHER", "METHODIST")

/** The schools of the user and of the user's children. */
private fun StubServer.familySchools(user: User) = (listOf(user) + childrenOf(user)).flatMap { schoolsOf(it) }.distinct()

fun StubServer.academy() {
    schools.first().helpContacts += listOf(
        HelpContact("h1", "Školní psycholožka", "Lucie Malá", "+420 500 100 205", "psycholog@zslipova.example", "Út a Čt 8–12, kabinet 105", forChildren = true),
        HelpContact("h2", "Metodička prevence", "Jana Nováková", null, null, null, forChildren = true, userId = "u3"),
        HelpContact("h3", "Ředitel školy", "Petr Ředitel", "+420 500 100 200", null, null, forChildren = false, userId = "u2"),
    )
    route("GET", "/api/academy") {
        val rows = server.academyOf(user)
        val best = progress[this@academy]?.get(user.id).orEmpty()
        enc(AcademyOverview(
            rows.map { (it, status) -> AcademyLessonRow(it.id, it.title, it.description, it.minutes, status, best[it.id], it.quiz.size, it.course.name, it.course.id) },
            completed = rows.count { it.second == "done" },
            total = rows.size,
        ))
    }
    route("GET", "/api/academy/{id}") {
        val it = academyItem()
        enc(AcademyLesson(it.id, it.title, it.description, it.minutes, it.sections, it.quiz.map { q -> AcademyQuestion(q.text, q.options) }))
    }
    route("POST", "/api/academy/{id}") {
        val item = academyItem()
        val answers = (body["answers"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: -2 }
        if (answers == null || answers.size != item.quiz.size || answers.any { it < -1 }) throw HttpError(400, "Odpovědi neodpovídají kvízu.")
        val results = item.quiz.zip(answers) { q, a -> AcademyAnswer(a == q.correct, q.correct, q.explanation) }
        val score = results.count { it.correct }
        val mine = progress.getOrPut(this@academy) { mutableMapOf() }.getOrPut(user.id) { mutableMapOf() }
        mine[item.id] = maxOf(score, mine[item.id] ?: 0)
        enc(AcademyResult(item.passes(score), score, item.quiz.size, results))
    }
    route("GET", "/api/help/lines") {
        user
        enc(HelpLines("CZ", "Česko", listOf(
            HelpLine("child", "Linka bezpečí", "116 111", "https://www.linkabezpeci.cz"),
            HelpLine("parent", "Rodičovská linka", "606 021 021"),
            HelpLine("online", "Poradna E-Bezpečí", url = "https://www.e-bezpeci.cz"),
            HelpLine("police", "Policie ČR", "158"),
        )))
    }
    route("GET", "/api/help-contacts") {
        val me = user
        enc(familySchools(me).map { s -> HelpSchool(s.id, s.name, s.helpContacts.filter { it.forChildren || !me.isStudent }) }
            .filter { it.contacts.isNotEmpty() })
    }
    route("GET", "/api/school-contacts") {
        val children = childrenOf(user)
        enc(children.flatMap { schoolsOf(it) }.distinct().map { s ->
            val childGroups = groups.filter { g -> g.schoolId == s.id && children.any { it.id in g.members } }
            SchoolContact(
                s.name, s.city, s.address, s.phone, s.email, s.web,
                admins = s.admins.map { user(it) }.map { ContactPerson(it.id, it.name, it.email) },
                teachers = s.members.keys.map { user(it) }.filter { it.role in TEACHER_ROLES }.map { t ->
                    ContactTeacher(t.id, t.name, t.roleLabel, t.email, t.avatar, childGroups.filter { t.id in it.members }.map { it.name })
                },
            )
        })
    }
}
