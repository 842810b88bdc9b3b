package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.AcademyLesson
import com.p2p.detska_sit.api.AcademyOverview
import com.p2p.detska_sit.api.AcademyResult
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

/** Akademie bezpečí: lekce s pokrokem, čtení lekce a krátký kvíz, který vyhodnotí server. */
@Composable
fun AcademyScreen(api: ApiClient, isStudent: Boolean) {
    val scope = rememberCoroutineScope()
    var overview by remember { mutableStateOf<AcademyOverview?>(null) }
    val lessonState = remember { mutableStateOf<AcademyLesson?>(null) }
    val resultState = remember { mutableStateOf<AcademyResult?>(null) }
    val messageState = remember { mutableStateOf<UiMessage?>(null) }
    // Bumped after each submitted quiz, so the list shows the new progress.
    val reloadState = remember { mutableStateOf(0) }
    // One slot per quiz question; null is unanswered.
    val answers = remember { mutableStateListOf<Int?>() }

    LaunchedEffect(reloadState.value) {
        val (ov, msg) = runAction(null) { api.academy() }
        if (ov != null) overview = ov
        if (msg != null) messageState.value = msg
    }

    val lesson = lessonState.value
    if (lesson == null) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(tr("🏆 Akademie bezpečí"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
            Text(
                if (isStudent) tr("Nauč se, jak se bezpečně pohybovat na internetu. Lekce jdou po sobě – každá trvá jen pár minut.")
                else tr("Krátké kurzy o bezpečí dětí na internetu – kyberšikana, pravidla doma, prevence ve škole. Lekce trvají jen pár minut."),
                modifier = Modifier.fillMaxWidth().background(tc(0xFFEEF2FF), RoundedCornerShape(12.dp)).padding(16.dp),
                color = tc(0xFF4338CA),
            )
            MessageBanner(messageState.value)
            val ov = overview
            if (ov == null) {
                CircularProgressIndicator()
                return@Column
            }
            Text(tr("Tvůj pokrok: {1} z {2}", ov.completed, ov.total), fontWeight = FontWeight.SemiBold, color = Slate900)
            LinearProgressIndicator(
                progress = { if (ov.total == 0) 0f else ov.completed.toFloat() / ov.total },
                modifier = Modifier.fillMaxWidth(),
            )
            ov.lessons.forEachIndexed { index, row ->
                // A course heading where a new course begins.
                if (row.course != null && row.course != ov.lessons.getOrNull(index - 1)?.course) {
                    Text(row.course, color = Indigo600, fontWeight = FontWeight.SemiBold)
                }
                SectionCard(row.title) {
                    Text(tr("{1} · asi {2} minut", row.description, row.minutes), color = Slate500, fontSize = 14.sp)
                    val open = { scope.launch { openAcademyLesson(answers, api, row, lessonState, resultState, messageState) } }
                    when (row.status) {
                        "locked" -> Text(tr("Nejdřív dokonči předchozí lekci."), color = Slate500, fontSize = 13.sp)
                        "done" -> OutlinedButton(onClick = { open() }) { Text(tr("Zopakovat ({1}/{2})", row.score ?: 0, row.total)) }
                        else -> Button(onClick = { open() }) { Text(tr("Spustit")) }
                    }
                }
            }
        }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = { lessonState.value = null; resultState.value = null }) { Text(tr("‹ Zpět na lekce")) }
        Text(lesson.title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(tr("{1} · asi {2} minut", lesson.description, lesson.minutes), color = Slate500)
        MessageBanner(messageState.value)
        lesson.sections.forEach { section ->
            SectionCard(section.heading) {
                Text(section.text, color = tc(0xFF334155))
                section.tip?.let {
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth().background(tc(0xFFFFFBEB), RoundedCornerShape(10.dp)).padding(12.dp),
                        color = tc(0xFF78350F),
                        fontSize = 14.sp,
                    )
                }
            }
        }
        if (lesson.quiz.isEmpty()) return@Column
        val result = resultState.value
        SectionCard(tr("Krátký kvíz")) {
            lesson.quiz.forEachIndexed { qi, question ->
                Text(question.question, fontWeight = FontWeight.SemiBold, color = Slate900)
                val checked = result?.results?.getOrNull(qi)
                question.options.forEachIndexed { oi, option ->
                    val selected = answers.getOrNull(qi) == oi
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = selected,
                            enabled = result == null,
                            role = Role.RadioButton,
                            onClick = { answers[qi] = oi },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = null, enabled = result == null)
                        // After the check the right option shows green and a wrong pick red.
                        Text(
                            option,
                            color = when {
                                checked == null -> Slate900
                                checked.correctIndex == oi -> tc(0xFF047857)
                                selected -> Rose600
                                else -> Slate500
                            },
                        )
                    }
                }
                checked?.let {
                    Text(
                        if (it.correct) tr("✓ Správně. ") + it.explanation else it.explanation,
                        color = if (it.correct) tc(0xFF047857) else Rose600,
                        fontSize = 14.sp,
                    )
                }
            }
            if (result == null) {
                Button(onClick = {
                    scope.launch { submitAcademyAnswersAndReload(api, lesson, answers, resultState, messageState, reloadState) }
                }) { Text(tr("Vyhodnotit")) }
            } else {
                Text(
                    if (result.passed) tr("🏆 Lekce splněna! {1} z {2} správně. Další lekce je odemčená.", result.score, result.total)
                    else tr("{1} z {2} správně. Projdi si lekci ještě jednou.", result.score, result.total),
                    color = if (result.passed) tc(0xFF047857) else tc(0xFF92400E),
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedButton(onClick = {
                    resultState.value = null
                    answers.indices.forEach { answers[it] = null }
                }) { Text(tr("Zkusit znovu")) }
            }
        }
    }
}
