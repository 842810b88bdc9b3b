/*
 * Emits a parent's controls for one child straight into the caller's layout: a password form, the
 * picture-password setter, a screen-time rule editor and a 14-day activity summary. All state is
 * remembered with childId as the key. A LaunchedEffect on the same key fetches the rule and then
 * the activity, in that order. Hour edits copy into the ScreenTime held in st. The save helper
 * gets that rule together with the limit text and the st and timeMessage holders, and the activity
 * bars are scaled to the busiest day.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ChildActivity
import com.p2p.detska_sit.api.ScreenTime
import com.p2p.detska_sit.i18n.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** How many sign-ins show before "show all". */
private const val EVENTS_SHOWN = 5

/** A parent's controls for one child of the overview: a new password or a picture password, the
 *  screen time (allowed hours on school days and at the weekend, a daily limit) and the child's
 *  sign-ins and use over the last 14 days. */
@Composable
fun ChildControls(api: ApiClient, childId: String, childName: String) {
    val scope = rememberCoroutineScope()
    // Keying every remember on childId resets the fields, messages and loaded data when this
    // composable is shown for a different child.
    val password = remember(childId) { mutableStateOf("") }
    // The save helpers take a message that is never null: an empty text stands for none.
    val passwordMessage = remember(childId) { mutableStateOf(UiMessage("")) }
    // This is an editable copy of the child's rule. It is null while loading and after a failed
    // fetch.
    val st = remember(childId) { mutableStateOf<ScreenTime?>(null) }
    // The limit is kept as raw text so the field can be empty or half-typed. Per the on-screen
    // hint, empty means no limit.
    val limit = remember(childId) { mutableStateOf("") }
    val timeMessage = remember(childId) { mutableStateOf(UiMessage("")) }
    var activity by remember(childId) { mutableStateOf<ChildActivity?>(null) }
    var loadError by remember(childId) { mutableStateOf<UiMessage?>(null) }
    var showAll by remember(childId) { mutableStateOf(false) }
    // The two fetches run one after the other. If both fail, the rule's error wins, so only one
    // message shows.
    LaunchedEffect(childId) {
        val (rule, ruleError) = runAction { childScreenTimeFetch(api, childId) }
        st.value = rule
        // A rule with no limit, or a failed fetch, leaves the field empty. A limit of 30 becomes
        // "30".
        limit.value = rule?.dailyLimitMin?.toString() ?: ""
        val (used, usedError) = runAction { childActivityFetch(api, childId) }
        activity = used
        loadError = ruleError ?: usedError
    }

    Text(tr("🔑 Nové heslo pro dítě"), color = Slate900, fontWeight = FontWeight.SemiBold)
    Text(tr("Když dítě heslo zapomene, nastav mu nové (alespoň 8 znaků)."), color = Slate500, fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.weight(1f),
            label = childPasswordLabel, singleLine = true,
        )
        Button(
            onClick = { scope.launch { childPasswordAction(childName, api, childId, password, passwordMessage) } },
            content = setPasswordButton,
        )
    }
    MessageBanner(passwordMessage.value.takeIf { it.text.isNotEmpty() })
    Text(tr("Malé dítě se může přihlašovat obrázky (kód třídy mu dá učitel):"), color = Slate500, fontSize = 13.sp)
    PicturePasswordSetter(api, childId, childName)

    Text(tr("⏰ Doba používání"), color = Slate900, fontWeight = FontWeight.SemiBold)
    MessageBanner(loadError)
    val rule = st.value
    // Without a rule, the spinner shows only while no error is known, so after a failure the
    // banner stands alone.
    if (rule == null) {
        if (loadError == null) CircularProgressIndicator()
    } else {
        Text(
            tr("Dnes v aplikaci: {1} min. Rozvrh, oznámení a „Potřebuji pomoc“ zůstanou dítěti vždy dostupné. Prázdná pole = bez omezení.", rule.usedTodayMin),
            color = Slate500, fontSize = 13.sp,
        )
        // A null lockMessage is passed to the text as an empty string.
        if (rule.lockedNow) Text(tr("Teď zamčeno: {1}", rule.lockMessage ?: ""), color = Rose600, fontSize = 14.sp)
        Text(tr("Školní dny"), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Each edit copies the current rule with one field replaced. The ?. makes the edit do
        // nothing if st has become null.
        HoursRow(rule.weekdayFrom, rule.weekdayTo, { st.value = st.value?.copy(weekdayFrom = it) }, { st.value = st.value?.copy(weekdayTo = it) })
        Text(tr("Víkend"), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        HoursRow(rule.weekendFrom, rule.weekendTo, { st.value = st.value?.copy(weekendFrom = it) }, { st.value = st.value?.copy(weekendTo = it) })
        OutlinedTextField(
            limit.value, { limit.value = it }, Modifier.fillMaxWidth(),
            label = dailyLimitLabel, placeholder = noLimitPlaceholder, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // st.value ?: rule falls back to the rule captured in this composition if st is null at
        // click time. limit, timeMessage and st are passed as holders, not as values.
        Button(
            onClick = { scope.launch { screenTimeSaveAction(api, childId, st.value ?: rule, limit, timeMessage, st) } },
            content = saveScreenTimeButton,
        )
        MessageBanner(timeMessage.value.takeIf { it.text.isNotEmpty() })
    }

    Text(tr("📊 Přihlášení a používání (14 dní)"), color = Slate900, fontWeight = FontWeight.SemiBold)
    // Until the activity fetch succeeds, this section shows only its heading: no spinner and no
    // bars.
    activity?.let { a ->
        Text(
            tr("Celkem {1} · průměr {2} za den · přihlášení {3}×", "${a.totalMinutes} min", "${a.averageMinutes} min", a.logins),
            color = Slate500, fontSize = 13.sp,
        )
        if (a.logins == 0) Text(tr("Za posledních 14 dní se dítě nepřihlásilo."), color = Slate500, fontSize = 13.sp)
        // One bar a day, scaled to the busiest day.
        val most = (a.days.maxOfOrNull { it.minutes } ?: 0).coerceAtLeast(1)
        a.days.forEach { day ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(day.label, Modifier.width(72.dp), color = Slate500, fontSize = 12.sp)
                Box(Modifier.weight(1f)) {
                    // With days of 0, 30 and 60 minutes, most is 60, so the bars fill 0, 0.5 and
                    // the full width. The floor of 1 on most avoids 0/0 when every day is 0 or
                    // there are no days.
                    Box(Modifier.fillMaxWidth(day.minutes / most.toFloat()).height(10.dp).background(Indigo600, RoundedCornerShape(5.dp)))
                }
                Text("${day.minutes} min", color = Slate500, fontSize = 12.sp)
            }
        }
        (if (showAll) a.events else a.events.take(EVENTS_SHOWN)).forEach { e ->
            Text(
                listOf(if (e.type == "login") tr("▶ Přihlášení") else tr("■ Odhlášení"), shortTime(e.createdAt), e.label.ifEmpty { e.client })
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                color = tc(0xFF334155), fontSize = 13.sp,
            )
        }
        // The toggle appears only with more than EVENTS_SHOWN events, that is at least 6. With
        // fewer, take already lists them all.
        if (a.events.size > EVENTS_SHOWN) TextButton(onClick = { showAll = !showAll }) {
            Text(if (showAll) tr("Zobrazit méně") else tr("Zobrazit vše ({1})", a.events.size))
        }
    }
}

/** The allowed hours of one kind of day: from and to, "HH:MM" or empty. */
@Composable
private fun HoursRow(from: String, to: String, onFrom: (String) -> Unit, onTo: (String) -> Unit) {
    // Edits are forwarded to the callbacks as typed, with no check that they follow the "HH:MM"
    // form.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(from, onFrom, Modifier.weight(1f), label = fromLabel, placeholder = fromPlaceholder, singleLine = true)
        OutlinedTextField(to, onTo, Modifier.weight(1f), label = toLabel, placeholder = toPlaceholder, singleLine = true)
    }
}

/** "2026-12-16T19:05:00Z" as local "16. 12. 20:05"; text that is no instant shows as it is. */
private fun shortTime(iso: String): String = runCatching {
    // Instant.parse accepts only an ISO-8601 UTC instant, and runCatching turns its parse error
    // into the fallback. The device's zone is used, so the same instant prints differently in
    // other zones.
    DateTimeFormatter.ofPattern("d. M. HH:mm").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault(iso)
