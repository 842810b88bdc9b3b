/*
 * Lets a user view and edit group timetables: the screen loads an overview of groups and schools,
 * selects the first group, then loads that group's detail and lists its lessons by weekday with
 * inline edit, delete and an add form. Every change goes through act, which runs an API call
 * through runAction, shows the resulting message and bumps a reload counter. The detail effect is
 * keyed on that counter and on the selected group, so each successful change fetches the lessons
 * again. An import card has the server check pasted timetable text before it can be applied, and a
 * bells card for each school edits and saves the start and end time of every period. LessonForm
 * serves both adding and editing and builds the JSON body that its callers send.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.TimetableDetail
import com.p2p.detska_sit.api.TimetableEntryRow
import com.p2p.detska_sit.api.TimetableImportResult
import com.p2p.detska_sit.api.TimetableOverview
import com.p2p.detska_sit.api.TimetableSchool
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Index 0 is Monday, and lesson day numbers run 1..7, so day d is shown under DAYS[d - 1]. The
 * list is built once, when the file is first loaded.
 */
private val DAYS = listOf(
    tr("Pondělí"), tr("Úterý"), tr("Středa"), tr("Čtvrtek"),
    tr("Pátek"), tr("Sobota"), tr("Neděle"),
)

/**
 * Picks the Czech plural form for the count, so 1 gives "1 hodina", 3 gives "3 hodiny", and 0, 5
 * or 12 give "0 hodin", "5 hodin" and "12 hodin".
 */
private fun lessonsLabel(n: Int): String = "$n " + when {
    n == 1 -> "hodina"
    n in 2..4 -> "hodiny"
    else -> "hodin"
}

/** Úprava rozvrhů skupin: hodiny po dnech s přidáním, úpravou a smazáním. */
@Composable
fun TimetableEditScreen(api: ApiClient, schoolId: String? = null) {
    // Coroutine scope for the button-triggered actions in act; the two LaunchedEffects below run
    // in their own scopes.
    val scope = rememberCoroutineScope()
    var overview by remember { mutableStateOf<TimetableOverview?>(null) }
    var groupId by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf<TimetableDetail?>(null) }
    var message by remember { mutableStateOf<UiMessage?>(null) }
    // Counter whose only purpose is to re-key the detail effect: incrementing it re-fetches the
    // selected group's lessons without changing groupId.
    var reload by remember { mutableStateOf(0) }
    // Id of the lesson row that is shown as an edit form instead of a summary; null means no row
    // is being edited.
    val editing = remember { mutableStateOf<String?>(null) }
    var editingRowId by editing

    // Runs once per entry into the screen. runAction gets null as its success text, so only a
    // failure message comes back here.
    LaunchedEffect(Unit) {
        val (ov, msg) = runAction(null) { loadTimetableOverview(api) }
        // Je-li zadaná škola, ponechají se jen její skupiny a škola.
        val scoped = schoolId?.let { id ->
            ov?.let { full ->
                TimetableOverview(
                    groups = full.groups.filter { group -> group.schoolId == id },
                    schools = full.schools.filter { s -> s.id == id },
                )
            }
        } ?: ov
        // After this assignment overview is never null again, so a failed load shows the "no
        // groups" text together with the error message instead of an endless spinner. When
        // schoolId is given, scoped keeps only that school's groups and school record.
        overview = scoped ?: TimetableOverview()
        // With no groups this stays null, and the detail effect below returns without loading
        // anything.
        groupId = scoped?.groups?.firstOrNull()?.id
        message = msg
    }
    // Runs again whenever the selected group changes or reload is incremented.
    LaunchedEffect(groupId, reload) {
        val gid = groupId ?: return@LaunchedEffect
        val (d, msg) = runAction(null) { loadTimetableDetail(api, gid) }
        detail = d
        // The message is only overwritten when this load produced one. This keeps the success text
        // set by act visible after the reload it triggers.
        if (msg != null) message = msg
    }

    // ok is the message shown on success. reload is only incremented when runAction's first result
    // is non-null, so a failed action leaves the shown lessons untouched.
    fun act(ok: String, action: suspend () -> Unit) = scope.launch {
        val (done, msg) = runAction(ok) { action() }
        message = msg
        if (done != null) reload++
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tr("Úprava rozvrhů"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(
            tr("Během hodin se žákům zeď a zprávy vypnou – u hodiny můžeš povolit výjimku (např. počítačový kurz)."),
            color = Slate500,
        )
        MessageBanner(message)

        val ov = overview
        when {
            ov == null -> CircularProgressIndicator()
            ov.groups.isEmpty() -> Text(
                tr(
                    "Nemáš žádnou třídu ani kroužek, jejichž rozvrh bys mohl(a) upravovat. " +
                        "Upravuje ho správce školy, třídní učitel nebo vedoucí kroužku."
                ),
                color = Slate500,
            )
            else -> {
                // Import targets are built from the groups, not from ov.schools, with duplicate
                // id/name pairs removed, so only schools where the user has a group appear.
                val schools = ov.groups.map { it.schoolId to it.schoolName }.distinct()
                // A successful import increments reload, which re-fetches the selected group's
                // detail.
                TimetableImportCard(api, schools) { reload++ }

                SectionCard(tr("Rozvrh skupiny")) {
                    Picker(
                        label = tr("Skupina"),
                        options = ov.groups.map { group ->
                            val limit = if (group.limited) tr(" – jen moje hodiny") else ""
                            // Label example: group "5.A" at school "ZŠ" with limited set becomes
                            // "5.A (ZŠ) – jen moje hodiny".
                            group.id to "${group.name} (${group.schoolName})$limit"
                        },
                        selected = groupId,
                        onSelect = { groupId = it; detail = null; editingRowId = null },
                        modifier = Modifier.fillMaxWidth(),
                    )

                    val d = detail
                    if (d == null) {
                        CircularProgressIndicator()
                    } else {
                        if (d.entries.isEmpty()) {
                            Text(tr("Rozvrh je zatím prázdný."), color = Slate500, fontSize = 14.sp)
                        }
                        // Lessons are grouped by weekday in DAYS order and keep the server's order
                        // within a day. A day with no lessons gets no heading, and entries whose
                        // day is outside 1..7 are never listed.
                        DAYS.forEachIndexed { idx, dayName ->
                            val dayRows = d.entries.filter { it.day == idx + 1 }
                            if (dayRows.isEmpty()) return@forEachIndexed
                            Text(dayName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            dayRows.forEach { row ->
                                if (row.id == editingRowId) {
                                    // The edit form replaces the row's summary. Only users with
                                    // full rights to the group may change the teacher; otherwise
                                    // the body omits teacherId.
                                    LessonForm(
                                        detail = d,
                                        initial = row,
                                        title = tr("Upravit hodinu"),
                                        button = tr("Uložit"),
                                        teacherEditable = d.full,
                                    ) { body, ok ->
                                        act(ok) {
                                            // editingRowId is cleared only after saveEntry returns
                                            // without throwing, so a failed save keeps the form
                                            // open with the user's input.
                                            updateLessonAction(api, row, body, editing)
                                            editingRowId = null
                                        }
                                    }
                                    TextButton(onClick = { editingRowId = null }) { Text(tr("Zrušit")) }
                                } else {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            // Example: period 3, time "08:00–08:45" and subject
                                            // "Matematika" show as "3. hod · 08:00–08:45
                                            // Matematika". Rows without a period show just the
                                            // time.
                                            val periodInfo = row.period?.let { "$it. hod · " } ?: ""
                                            Text(
                                                "$periodInfo${row.time}  ${row.subject}",
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Medium,
                                            )
                                            // Teacher, room and the exception tag are joined only
                                            // where present; if all are absent, the second line is
                                            // skipped.
                                            val details = listOfNotNull(
                                                row.teacher, row.room,
                                                if (row.allowActivity) tr("💻 výjimka") else null,
                                            ).joinToString(" · ")
                                            if (details.isNotEmpty()) {
                                                Text(details, color = Slate500, fontSize = 12.sp)
                                            }
                                        }
                                        // Editing is decided per row by canEdit, while deleting
                                        // needs full rights to the whole group.
                                        if (row.canEdit) {
                                            TextButton(onClick = { editingRowId = row.id }) {
                                                Text(tr("✏️ Upravit"))
                                            }
                                        }
                                        if (d.full) {
                                            TextButton(onClick = {
                                                act(tr("Smazáno: {1}.", row.subject)) { deleteLessonAction(api, row) }
                                            }) { Text(tr("🗑️")) }
                                        }
                                    }
                                }
                            }
                        }
                        HorizontalDivider(color = Slate200)
                        // Reached only while detail is loaded, and detail is loaded only for a
                        // non-null groupId. The id is captured here so the add callback sends the
                        // group that was shown when it was pressed.
                        val gid = groupId!!
                        // Only users with full rights to the group get the add form; the others
                        // only see the note about editing their own lessons.
                        if (d.full) {
                            LessonForm(
                                detail = d,
                                initial = null,
                                title = tr("Přidat do rozvrhu"),
                                button = tr("Přidat"),
                            ) { body, ok ->
                                act(ok) { addLessonAction(api, gid, body) }
                            }
                        } else {
                            Text(
                                tr(
                                    "V této skupině učíš – upravit můžeš své hodiny. " +
                                        "Celý rozvrh spravuje třídní učitel, vedoucí, metodik nebo správce školy."
                                ),
                                color = Slate500,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }

                // Each school in the overview gets its own bells card. Saving goes through act, so
                // it also increments reload.
                ov.schools.forEach { school ->
                    BellsCard(school) { bells ->
                        act(tr("Časy zvonění jsou uložené.")) { saveBellsAction(api, school, bells) }
                    }
                }
            }
        }
    }
}

/** Import rozvrhu z textu nebo z tabulky zkopírované z Excelu. */
@Composable
private fun TimetableImportCard(
    api: ApiClient,
    schools: List<Pair<String, String>>,
    onImported: () -> Unit,
) {
    SectionCard(tr("📥 Import rozvrhu")) {
        val scope = rememberCoroutineScope()
        val uriHandler = LocalUriHandler.current
        // Taken from the first school only on first composition. Without a picker (one school)
        // this is the sole import target.
        val schoolIdState = remember { mutableStateOf(schools.firstOrNull()?.first) }
        var importSchoolId by schoolIdState
        val textState = remember { mutableStateOf("") }
        var text by textState
        var result by remember { mutableStateOf<TimetableImportResult?>(null) }
        var message by remember { mutableStateOf<UiMessage?>(null) }

        // With apply false the server only checks the text and returns a result. With apply true
        // the same text is sent to be stored.
        fun runImport(apply: Boolean) = scope.launch {
            val (res, msg) = runAction(null) {
                importTimetableAction(api, apply, schoolIdState, textState)
            }
            result = res
            message = msg
            // Po nahrání se pole vyprázdní a rozvrh se načte znovu.
            if (res != null && res.applied) {
                text = ""
                onImported()
            }
        }

        Text(
            tr(
                "Vlož obsah souboru s rozvrhem (text, nebo tabulku zkopírovanou " +
                    "z Excelu se středníky). Každá skupina v souboru dostane přesně rozvrh ze souboru."
            ),
            color = Slate500,
            fontSize = 13.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { uriHandler.openUri(absoluteUrl("/vzor-rozvrh.csv")) }) {
                Text(tr("⬇️ Vzor Excel (CSV)"))
            }
            OutlinedButton(onClick = { uriHandler.openUri(absoluteUrl("/vzor-rozvrh.txt")) }) {
                Text(tr("⬇️ Vzor TXT"))
            }
        }
        // The picker appears only when there is more than one school to choose from.
        if (schools.size > 1) {
            Picker(
                label = tr("Škola"),
                options = schools,
                selected = importSchoolId,
                onSelect = {
                    importSchoolId = it
                    result = null
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; result = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Obsah souboru s rozvrhem")) },
            textStyle = LocalTextStyle.current.copy(
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            ),
            minLines = 5,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { runImport(apply = false) },
                enabled = text.isNotBlank() && importSchoolId != null,
            ) { Text(tr("Zkontrolovat")) }
            // Enabled only after a check that returned ok and has not been applied yet.
            Button(
                onClick = { runImport(apply = true) },
                enabled = result?.let { it.ok && !it.applied } == true,
            ) { Text(tr("Nahrát rozvrh")) }
        }
        MessageBanner(message)
        result?.let { r ->
            if (r.applied) {
                Text(
                    tr("✅ Rozvrh je nahraný."),
                    color = tc(0xFF047857),
                    fontWeight = FontWeight.Medium,
                )
            }
            // Before applying, each group shows the new lesson count plus the current one that
            // will be replaced, e.g. "5.A: 12 hodin (nyní 10, nahradí se)". After applying, only
            // the new count is shown.
            r.groups.forEach { g ->
                Text(
                    "${g.name}: ${lessonsLabel(g.lessons)}" +
                            if (r.applied) "" else tr(" (nyní {1}, nahradí se)", g.before),
                    fontSize = 14.sp,
                )
            }
            // At most 20 errors and 20 warnings are listed, each tagged with its line in the
            // pasted text.
            r.errors.take(20).forEach { issue ->
                Text(tr("Řádek {1}: {2}", issue.line, issue.message), color = Rose600, fontSize = 13.sp)
            }
            r.warnings.take(20).forEach { issue ->
                Text(tr("Řádek {1}: {2}", issue.line, issue.message), color = tc(0xFF92400E), fontSize = 13.sp)
            }
            if (r.ok && !r.applied) {
                Text(tr("Vše v pořádku – klepni na „Nahrát rozvrh“."), color = Slate500, fontSize = 13.sp)
            }
        }
    }
}

/** Formulář hodiny pro přidání i úpravu. */
@Composable
private fun LessonForm(
    detail: TimetableDetail,
    initial: TimetableEntryRow?,
    title: String,
    button: String,
    teacherEditable: Boolean = true,
    onSubmit: (JsonObject, String) -> Unit,
) {
    // A stored time like "14:00–15:00" is split on the en dash into start and end. A missing part
    // falls back to the default below.
    val initialTimes = initial?.time?.split("–")
    // Hodnoty formuláře se nastaví znovu, když se změní upravovaná hodina.
    var day by remember(initial?.id) { mutableStateOf(initial?.day ?: 1) }
    // The time-range mode is preselected only when editing a lesson that has no period. New
    // lessons start in period mode.
    var useTimes by remember(initial?.id) { mutableStateOf(initial != null && initial.period == null) }
    var period by remember(initial?.id) { mutableStateOf(initial?.period ?: 1) }
    // All fields are keyed on the edited row's id, so opening a different row reloads them. The
    // add form's key is always null, so its fields persist between submissions.
    var start by remember(initial?.id) { mutableStateOf(initialTimes?.getOrNull(0) ?: "14:00") }
    var end by remember(initial?.id) { mutableStateOf(initialTimes?.getOrNull(1) ?: "15:00") }
    var subject by remember(initial?.id) { mutableStateOf(initial?.subject ?: "") }
    var room by remember(initial?.id) { mutableStateOf(initial?.room ?: "") }
    var teacherId by remember(initial?.id) { mutableStateOf(initial?.teacherId) }
    var allowActivity by remember(initial?.id) { mutableStateOf(initial?.allowActivity ?: false) }

    Text(title, fontWeight = FontWeight.SemiBold)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The selected chip sets day to 1..7, matching the DAYS index plus one. Labels show the
        // first two characters of each name.
        DAYS.forEachIndexed { idx, name ->
            FilterChip(
                selected = day == idx + 1,
                onClick = { day = idx + 1 },
                label = { Text(name.take(2)) },
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = !useTimes, onClick = { useTimes = false }, label = { Text(tr("Hodina")) })
        FilterChip(selected = useTimes, onClick = { useTimes = true }, label = { Text(tr("Časy")) })
    }
    if (!useTimes) {
        // Each bell's list index is used as the period number. Missing start or end parts print as
        // empty, e.g. "2. hodina (–)".
        Picker(
            label = tr("Hodina"),
            options = detail.bells.mapIndexed { index, bell ->
                index to "$index. hodina (${bell.getOrElse(0) { "" }}–${bell.getOrElse(1) { "" }})"
            },
            selected = period,
            onSelect = { period = it },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(value = start, onValueChange = { start = it },
                modifier = Modifier.weight(1f), label = { Text(tr("Od")) }, singleLine = true)
            OutlinedTextField(value = end, onValueChange = { end = it },
                modifier = Modifier.weight(1f), label = { Text(tr("Do")) }, singleLine = true)
        }
    }
    OutlinedTextField(
        value = subject,
        onValueChange = { subject = it.take(80) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Předmět (např. Matematika)")) },
        singleLine = true,
    )
    if (teacherEditable) {
        // The first option maps to a null teacher. It is sent below as an empty string, which is
        // how "no teacher" reaches the server.
        Picker(
            label = tr("Učitel (nepovinné)"),
            options = listOf<Pair<String?, String>>(null to tr("– bez učitele –")) +
                detail.teachers.map { it.id to it.name },
            selected = teacherId,
            onSelect = { teacherId = it },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    OutlinedTextField(
        value = room,
        onValueChange = { room = it.take(40) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Místnost (nepovinné, např. 211)")) },
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr("Během hodiny nechat žákům zeď a zprávy zapnuté"),
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
        )
        Switch(checked = allowActivity, onCheckedChange = { allowActivity = it })
    }
    Button(
        onClick = {
            val body = buildJsonObject {
                // The body carries either period or start and end, never both, depending on the
                // selected mode. teacherId is only included when the teacher picker was shown.
                put("day", day)
                put("subject", subject.trim())
                put("room", room.trim())
                put("allowActivity", allowActivity)
                if (teacherEditable) put("teacherId", teacherId ?: "")
                if (useTimes) {
                    put("start", start.trim())
                    put("end", end.trim())
                } else {
                    put("period", period)
                }
            }
            val verb = if (initial == null) tr("Přidáno: {1} – {2}.", DAYS[day - 1], subject.trim())
            else tr("Upraveno: {1}.", subject.trim())
            onSubmit(body, verb)
            if (initial == null) {
                // Po přidání se vyčistí jen předmět a místnost.
                subject = ""
                // Day, mode, period, times, teacher and the exception switch are kept, which makes
                // adding several similar lessons quicker. In the edit form the fields are left as
                // they are.
                room = ""
            }
        },
        enabled = subject.isNotBlank(),
    ) { Text(button) }
}

/** Časy zvonění „od–do“ – jednoduché editbox sloupce + Uložit. */
@Composable
private fun BellsCard(school: TimetableSchool, onSave: (List<List<String>>) -> Unit) {
    SectionCard(tr("🔔 Časy zvonění – {1}", school.name)) {
        // The editable list is keyed on the school id only, so edits stay while the same school is
        // shown even if school.bells changes. Each entry is padded to a start and end string, with
        // "" for missing parts.
        val pairs = remember(school.id) {
            mutableStateListOf(
                *school.bells.map { bell -> listOf(bell.getOrElse(0) { "" }, bell.getOrElse(1) { "" }) }
                    .toTypedArray()
            )
        }
        // Rows are numbered from 0, matching the period indices used in the lesson form's picker.
        // The card has no way to add or remove periods.
        pairs.forEachIndexed { index, pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$index. hod", modifier = Modifier.width(56.dp), color = Slate500, fontSize = 14.sp)
                // Entries are immutable lists, so each keystroke replaces the whole pair at its
                // index. The state list then recomposes that row.
                OutlinedTextField(value = pair[0], onValueChange = { pairs[index] = listOf(it, pair[1]) },
                    modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
                Text("–")
                OutlinedTextField(value = pair[1], onValueChange = { pairs[index] = listOf(pair[0], it) },
                    modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
            }
        }
        // A snapshot copy of the current pairs is passed, not the live state list.
        Button(onClick = { onSave(pairs.toList()) }) { Text(tr("Uložit zvonění")) }
    }
}
