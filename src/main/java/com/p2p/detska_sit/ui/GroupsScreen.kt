/*
 * Shows the user's groups, loaded once from the API, and draws a day-by-period timetable grid for
 * each group. GroupsScreen keeps the loaded list and any error in remembered state. A null list
 * shows a spinner, an empty list shows a hint, and otherwise each group gets a card with its type,
 * school, leader, schedule, timetable and members. TimetableView takes its columns from the
 * periods that occur in the lessons and its rows from DAY_NAMES, with at most one lesson per cell.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.DAY_NAMES
import com.p2p.detska_sit.api.GROUP_TYPE_LABELS
import com.p2p.detska_sit.api.Group
import com.p2p.detska_sit.api.Lesson
import com.p2p.detska_sit.i18n.tr

// Seznam skupin uživatele s jejich členy a rozvrhem.
@Composable
fun GroupsScreen(api: ApiClient, myId: String) {
    // Null means still loading; the when block below treats it apart from an empty result.
    var groups by remember { mutableStateOf<List<Group>?>(null) }
    var error by remember { mutableStateOf<UiMessage?>(null) }
    // Runs once, because the key is Unit. If the call yields no value, groups becomes an empty
    // list rather than staying null, so the spinner ends and the empty-state text shows under the
    // error banner.
    LaunchedEffect(Unit) { runAction { api.groups() }.let { (v, e) -> groups = v ?: emptyList(); error = e } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tr("Moje skupiny"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Column(
            Modifier
                .fillMaxWidth()
                .background(tc(0xFFEEF2FF), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(tr("Bezpečná zóna"), color = tc(0xFF312E81), fontWeight = FontWeight.SemiBold)
            Text(
                tr("Členy skupiny a jejich profily vidí jen ostatní členové té samé skupiny. Nikdo zvenku."),
                color = tc(0xFF4338CA), fontSize = 14.sp,
            )
        }
        MessageBanner(error)
        // Copied into a local val because a delegated var cannot be smart-cast after the null
        // check.
        val list = groups
        when {
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text(tr("Zatím nejsi v žádné skupině. Do tříd a kroužků tě přidává škola."), color = Slate500)
            else -> list.forEach { g ->
                SectionCard(g.name) {
                    // Falls back to the raw type code when no label is mapped for it.
                    val typeLabel = GROUP_TYPE_LABELS[g.type] ?: g.type
                    // Empty unless headTeacher is set. CLASS groups use the class-teacher wording
                    // and every other type uses the leader wording, with the name passed to tr as
                    // the argument.
                    val lead = g.headTeacher?.let { if (g.type == "CLASS") tr(" · třídní: {1}", it) else tr(" · vede: {1}", it) } ?: ""
                    // The leader suffix is added only when the user's own role in the group is
                    // LEADER.
                    Text(
                        "$typeLabel · ${g.school.name}$lead" +
                            if (g.myRole == "LEADER") tr(" · vedeš tuto skupinu") else "",
                        color = Slate500, fontSize = 14.sp,
                    )
                    g.schedule?.let {
                        Text("🕒 $it", color = Indigo600, fontSize = 14.sp)
                    }
                    // The grid is skipped entirely when the group has no lessons.
                    if (g.timetable.isNotEmpty()) TimetableView(g.timetable)
                    g.members.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(m.avatar, m.name, api, size = 40.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(verticalArrangement = Arrangement.Top) {
                                // A crown marks leaders and "(ty)" marks the current user; one
                                // member can get both.
                                Text(m.name + (if (m.groupRole == "LEADER") " 👑" else "") + if (m.id == myId) " (ty)" else "", fontWeight = FontWeight.Medium)
                                // The group-leader wording replaces the member's general role
                                // label.
                                Text(if (m.groupRole == "LEADER") tr("Vedoucí skupiny") else m.roleLabel, color = Slate500, fontSize = 12.sp)
                                m.bio?.let { Text(it, color = tc(0xFF475569), fontSize = 14.sp) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Mřížka den × hodina.
@Composable
fun TimetableView(lessons: List<Lesson>) {
    // Only periods that actually occur become columns, in ascending order. For example, lessons in
    // periods 3, 1 and 3 give the columns 1 and 3, so period 2 is not shown.
    val periods = lessons.map { it.period }.distinct().sorted()
    Text(tr("Rozvrh hodin"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Slate900)
    Column(Modifier.horizontalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Same width as the day-label column, so the period headers line up with the cells.
            Spacer(Modifier.width(28.dp))
            periods.forEach { p -> Text("$p.", modifier = Modifier.width(110.dp), color = Slate500, fontSize = 12.sp) }
        }
        DAY_NAMES.forEachIndexed { idx, dayName ->
            val day = idx + 1
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                Text(dayName, modifier = Modifier.width(28.dp), color = Slate500, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                periods.forEach { p ->
                    val lesson = lessons.firstOrNull { l -> l.day == day && l.period == p }
                    Column(
                        modifier = Modifier
                            .width(110.dp)
                            .heightIn(min = 40.dp)
                            .background(if (lesson != null) tc(0xFFEEF2FF) else Color.Transparent, RoundedCornerShape(8.dp))
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        if (lesson != null) {
                            Text(lesson.subject, color = tc(0xFF312E81), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            // Missing teacher or room is dropped. For example, a null teacher with
                            // room "12" gives just "12", and with both null no meta line is drawn.
                            val meta = listOfNotNull(lesson.teacher, lesson.room)
                            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Slate500, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
