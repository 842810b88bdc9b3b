/*
 * Shows each person's weekly timetable from a single load and lets permitted users toggle an
 * exception on a lesson. A LaunchedEffect keyed on reload.value loads CalendarData. The toggle
 * helper is handed the event together with the message and reload holders, so a change it makes to
 * reload starts a fresh load. CalendarScreen groups each calendar's events by day number, 1 to 7,
 * and hands every lesson to LessonRow. It also passes a flag saying whether the loaded data's now
 * falls inside that lesson.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CalendarData
import com.p2p.detska_sit.api.CalendarEvent
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

// Týdenní rozvrh můj nebo mých dětí; právě probíhající hodina je označená „TEĎ“.
@Composable
fun CalendarScreen(api: ApiClient) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<CalendarData?>(null) }
    // An empty text means no message yet.
    val message = remember { mutableStateOf(UiMessage("")) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(reload.value) {
        val (res, err) = runAction(null) { loadCalendar(api) }
        // A failed load keeps any earlier timetable on screen and only sets the banner message.
        if (res != null) data = res
        if (err != null) message.value = err
    }
    // Index 0 is Monday, so day number d maps to days[d - 1]. The loop below only yields days 1 to
    // 7, which keeps the index in range.
    val days = listOf(tr("Pondělí"), tr("Úterý"), tr("Středa"), tr("Čtvrtek"), tr("Pátek"), tr("Sobota"), tr("Neděle"))

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tr("Rozvrh"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(
            tr("Školní vyučování a kroužky. Během vyučování se žákům zeď a zprávy samy vypnou – pokud učitel nedá výjimku."),
            color = Slate500, fontSize = 14.sp,
        )
        MessageBanner(message.value.takeIf { it.text.isNotEmpty() })
        val cal = data
        when {
            cal == null -> CircularProgressIndicator()
            // all returns true for an empty list too, so having no calendars and having calendars
            // with no events both show this notice.
            cal.calendars.all { it.events.isEmpty() } ->
                Text(tr("Rozvrh zatím nikdo nenahrál. Nahrává ho správce školy nebo třídní učitel."), color = Slate500)
            else -> cal.calendars.forEach { person ->
                SectionCard(person.name) {
                    // Monday to Friday always, the weekend only when something is on it.
                    (1..7).filter { it <= 5 || person.events.any { e -> e.day == it } }.forEach { day ->
                        val events = person.events.filter { it.day == day }.sortedBy { it.start }
                        // "Today" here comes from cal.now.day in the loaded data, not from the
                        // device clock.
                        Text(days[day - 1], fontWeight = FontWeight.SemiBold, color = if (day == cal.now.day) Indigo600 else Slate900)
                        if (events.isEmpty()) Text(tr("V tento den nic není."), color = Slate500, fontSize = 14.sp)
                        // A lesson counts as current on today's number when now.minutes is in
                        // start until end, with the end excluded. For example, with start 480 and
                        // end 525, 524 counts as current and 525 does not.
                        events.forEach { event ->
                            LessonRow(event, now = day == cal.now.day && cal.now.minutes in event.start until event.end) {
                                // This trailing lambda is LessonRow's onToggleException. It
                                // launches the helper and passes it the reload holder.
                                scope.launch { calendarAllowActivityAction(event, api, message, reload) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Jedna hodina: čas, předmět, skupina, učitel, místnost a výjimka.
@Composable
private fun LessonRow(event: CalendarEvent, now: Boolean, onToggleException: () -> Unit) {
    // The current lesson gets one background color and every other lesson gets another.
    Row(
        Modifier.fillMaxWidth().background(tc(if (now) 0xFFFEF3C7 else 0xFFEEF2FF), RoundedCornerShape(8.dp)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 96dp time column keeps lesson titles aligned from row to row.
        Column(Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(event.time, color = Slate900, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // period is nullable: 3 shows as "3. hod", and null shows nothing.
            event.period?.let { Text("$it. hod", color = Slate500, fontSize = 12.sp) }
            if (now) {
                Text(
                    tr("TEĎ"),
                    color = tc(0xFFFFFFFF), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(tc(0xFFD97706), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(event.title, color = tc(0xFF312E81), fontWeight = FontWeight.SemiBold)
            // Any nulls among group, teacher and room are dropped before joining, so no empty " ·
            // " segments appear.
            Text(listOfNotNull(event.groupName, event.teacher, event.room).joinToString(" · "), color = Slate500, fontSize = 12.sp)
            if (event.allowActivity) Text(tr("💻 Během hodiny jsou zeď a zprávy povolené"), color = tc(0xFF047857), fontSize = 12.sp)
            // The toggle appears only when canSetException is set. Its label follows
            // allowActivity, so the same callback serves both granting and withdrawing the
            // exception.
            if (event.canSetException) {
                TextButton(onClick = onToggleException, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                    Text(if (event.allowActivity) tr("Zrušit výjimku") else tr("Povolit zeď a zprávy (výjimka)"), fontSize = 13.sp)
                }
            }
        }
    }
}
