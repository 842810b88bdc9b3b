/*
 * Imports a text file describing a school, class or club in two steps: a check that produces a
 * preview, then a save. The user either picks a file or pastes text, and chooses a target school.
 * ImportScreen keeps all its state in remembered MutableStates and hands them to runImport.
 * runImport calls api.schoolImport with apply false or true and writes the result back into
 * preview or applied. Any edit to the text, the file or the school clears the preview, so saving
 * always needs a fresh check of the current input. After a successful save the form gives way to
 * the result summary and the new account credentials, which copyCredentialsCsv puts on the
 * clipboard as CSV.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ImportCredential
import com.p2p.detska_sit.api.ImportIssue
import com.p2p.detska_sit.api.ImportResult
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.rememberTextFilePicker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Import textového souboru se školou, třídou nebo kroužkem: nejdřív náhled
 * změn, potom uložení. Správce (`isAdmin`) může školu převzít ze sekce [ŠKOLA]
 * v souboru.
 */
@Composable
fun ImportScreen(api: ApiClient, isAdmin: Boolean) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    val schools = remember { mutableStateOf<List<AdminSchool>>(emptyList()) }
    val schoolId = remember { mutableStateOf<String?>(null) }
    val content = remember { mutableStateOf("") }
    val fileName = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<ImportResult?>(null) }
    val applied = remember { mutableStateOf<ImportResult?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UiMessage?>(null) }

    LaunchedEffect(Unit) {
        // runCatching turns any failure of adminOverview into an empty list. An admin then sees
        // only the file-section option, and a non-admin sees no schools and keeps a null schoolId.
        schools.value = runCatching { api.adminOverview().schools }.getOrDefault(emptyList())
        // Bez správcovských práv se rovnou předvybere první škola.
        if (!isAdmin) schoolId.value = schools.value.firstOrNull()?.id
    }

    // Loading a file replaces the text and drops the preview, because the old preview describes
    // different content. pick can be null (see the check below); then there is no file button and
    // text can only be pasted.
    val pick = rememberTextFilePicker { text, name ->
        content.value = text
        fileName.value = name
        preview.value = null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (isAdmin) tr("Import školy") else tr("Import ze souboru"),
            fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900,
        )
        MessageBanner(message.value)

        // Once a save has succeeded, only its outcome is shown. return@Column skips the whole form
        // until applied is reset to null.
        val result = applied.value
        if (result != null) {
            ImportSummary(result)
            if (result.credentials.isNotEmpty()) {
                Text(
                    tr(
                        "Přístupy nových účtů ({1}) se zobrazují jen teď. Zkopíruj si je a předej žákům, rodičům a učitelům.",
                        result.credentials.size,
                    ),
                    modifier = Modifier.fillMaxWidth().background(tc(0xFFFFFBEB), RoundedCornerShape(8.dp)).padding(12.dp),
                    color = tc(0xFF78350F), fontSize = 14.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { copyCredentialsCsv(clipboard, result, message) }) { Text(tr("Kopírovat přístupy (CSV)")) }
                    // Starting another import clears the result, the text and the file name but
                    // keeps schoolId, so the next file goes to the same school.
                    OutlinedButton(onClick = { applied.value = null; content.value = ""; fileName.value = null }) { Text(tr("Import dalšího souboru")) }
                }
                SectionCard(tr("Nové účty")) {
                    result.credentials.forEach { credential ->
                        Column {
                            Text("${credential.name} · ${credential.role}", fontWeight = FontWeight.Medium)
                            // A null password prints as nothing after the username.
                            Text("${credential.username}   ${credential.password ?: ""}", fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                            Text(credential.info, color = Slate500, fontSize = 12.sp)
                        }
                    }
                }
            } else {
                OutlinedButton(onClick = { applied.value = null; content.value = ""; fileName.value = null }) { Text(tr("Import dalšího souboru")) }
            }
            return@Column
        }

        Text(
            tr("Nahraj textový soubor s celou školou, nebo jen s jednou třídou či kroužkem. Před uložením uvidíš náhled změn. Opakované nahrání údaje aktualizuje a hesla stávajících účtů se nemění."),
            color = tc(0xFF475569), fontSize = 14.sp,
        )
        TextButton(
            onClick = { uriHandler.openUri(absoluteUrl("/vzor-import-skoly.txt")) },
            contentPadding = PaddingValues(0.dp),
        ) { Text(tr("Stáhnout vzorový soubor →"), fontSize = 13.sp) }

        // For admins the first entry has a null key, and a null schoolId stands for taking the
        // school from the file's [ŠKOLA] section. An admin with two schools gets three entries,
        // and a non-admin gets two.
        val choose: List<Pair<String?, String>> =
            (if (isAdmin) listOf(null to tr("Podle sekce [ŠKOLA] v souboru")) else emptyList()) +
                schools.value.map { it.id to it.name }
        // The target school changes what the import would do, so switching it invalidates the
        // preview.
        Picker(tr("Škola"), choose, schoolId.value, { schoolId.value = it; preview.value = null }, Modifier.fillMaxWidth())

        if (pick != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = pick) { Text(tr("Vybrat soubor…")) }
                fileName.value?.let { Text(it, color = Slate500, modifier = Modifier.padding(top = 12.dp)) }
            }
        }

        OutlinedTextField(
            value = content.value,
            onValueChange = { content.value = it; preview.value = null },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            label = { Text(tr("Obsah souboru")) },
            maxLines = 20,
            minLines = 8,
        )

        // Saving needs a preview with ok set, and every input change clears the preview. A save
        // therefore only ever follows a clean check of exactly the current text and school. busy
        // disables both buttons while a request runs.
        val canCheck = !busy.value && content.value.isNotBlank()
        val canSave = !busy.value && preview.value?.ok == true
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                enabled = canCheck,
                onClick = { runImport(scope, busy, api, content, schoolId, message, applied, preview, apply = false) },
            ) { Text(if (busy.value && preview.value == null) tr("Kontroluji…") else tr("Zkontrolovat")) }
            Button(
                enabled = canSave,
                onClick = { runImport(scope, busy, api, content, schoolId, message, applied, preview, apply = true) },
            ) { Text(tr("Uložit import"), fontWeight = FontWeight.SemiBold) }
        }

        preview.value?.let { ImportSummary(it) }
    }
}

/** Souhrn výsledku kontroly nebo uložení – chyby, upozornění, počty a seznam změn. */
@Composable
private fun ImportSummary(result: ImportResult) {
    // The cases are tested in order: applied, then ok, then everything else. A clean preview that
    // creates school X gets the title "✅ Náhled – soubor je v pořádku (X, nová škola)".
    val title = when {
        result.applied -> {
            val suffix = result.school?.let { " – ${it.name}" }.orEmpty()
            tr("✅ Import dokončen") + suffix
        }
        result.ok -> {
            val suffix = result.school?.let {
                " (${it.name}${if (it.created) tr(", nová škola") else ""})"
            }.orEmpty()
            tr("✅ Náhled – soubor je v pořádku") + suffix
        }
        else -> tr("❌ Soubor obsahuje chyby – nic se neuložilo")
    }
    SectionCard(title) {
        if (result.errors.isNotEmpty()) {
            IssueList(tr("Chyby"), result.errors, tc(0xFF9F1239), tc(0xFFFFF1F2))
        }
        if (result.warnings.isNotEmpty()) {
            IssueList(tr("Upozornění"), result.warnings, tc(0xFF92400E), tc(0xFFFFFBEB))
        }
        // Counts and changes appear only for a result with ok set. A failed check shows just the
        // error and warning lists.
        if (result.ok) {
            val stats = result.stats
            listOf(
                tr("Učitelé") to stats.teachers,
                tr("Žáci") to stats.students,
                tr("Rodiče") to stats.parents,
                tr("Třídy a kroužky") to stats.groups,
            ).forEach { (label, counts) ->
                Text(tr("{1}: nových {2}, aktualizace {3}", label, counts.created, counts.updated), fontSize = 14.sp)
            }
            Text(tr("Hodin v rozvrhu: {1} · odebraných ze skupin: {2}", stats.lessons, stats.removedMemberships), fontSize = 14.sp)
            // Before the save, only the number of accounts to be created is shown. The passwords
            // reach the user only in ImportScreen's post-save view.
            if (!result.applied && result.credentials.isNotEmpty()) {
                Text(
                    tr("Vznikne {1} nových účtů – hesla se zobrazí po nahrání.", result.credentials.size),
                    color = Slate500, fontSize = 13.sp,
                )
            }
            if (result.changes.isNotEmpty()) {
                Text(tr("Změny ({1})", result.changes.size), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The list is capped at 100 lines. With 250 changes the heading says 250, 100
                // bullets follow, then "… a další".
                result.changes.take(100).forEach { change ->
                    Text("• $change", color = tc(0xFF475569), fontSize = 13.sp)
                }
                if (result.changes.size > 100) {
                    Text(tr("… a další"), color = Slate500, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun IssueList(title: String, issues: List<ImportIssue>, color: Color, background: Color) {
    Column(
        modifier = Modifier.fillMaxWidth().background(background, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("$title (${issues.size})", color = color, fontWeight = FontWeight.SemiBold)
        issues.forEach { issue ->
            val prefix = if (issue.line > 0) tr("Řádek {1}: ", issue.line) else ""
            Text("$prefix${issue.message}", color = color, fontSize = 13.sp)
        }
    }
}

/**
 * Runs one check or save in the screen's scope. The returned Job is ignored by both buttons.
 */
private fun runImport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: ApiClient,
    content: MutableState<String>,
    schoolId: MutableState<String?>,
    message: MutableState<UiMessage?>,
    applied: MutableState<ImportResult?>,
    preview: MutableState<ImportResult?>,
    apply: Boolean,
): Job = scope.launch {
    busy.value = true
    // The text and school are snapshotted before the request, so the result can be compared with
    // the state when it arrives.
    val sentText = content.value
    val sentSchoolId = schoolId.value
    // Of the pair, the result is used only when it is non-null. The message always overwrites the
    // banner, even when no result comes back.
    val (result, msg) = runAction(null) {
        api.schoolImport(
            text = sentText,
            schoolId = sentSchoolId,
            apply = apply,
        )
    }
    busy.value = false
    message.value = msg
    if (result != null) {
        // A save the server did not apply falls through to the preview branch. Its errors then
        // show in the form, and a result without ok disables saving.
        if (apply && result.applied) {
            applied.value = result
            preview.value = null
        } else if (content.value == sentText && schoolId.value == sentSchoolId) {
            preview.value = result
        }
    }
}

private fun copyCredentialsCsv(
    clipboard: ClipboardManager,
    result: ImportResult,
    message: MutableState<UiMessage?>,
) {
    // The clipboard gets the whole CSV, and the banner confirms the copy.
    clipboard.setText(AnnotatedString(credentialsCsv(result.credentials)))
    message.value = UiMessage(tr("Přístupy zkopírovány (CSV) – vlož je do Excelu nebo dokumentu."))
}

/**
 * Přístupové údaje jako CSV: oddělovač středník, hodnoty v uvozovkách,
 * vnitřní `"` zdvojené.
 */
private fun credentialsCsv(credentials: List<ImportCredential>): String {
    // A localized header row comes first, then one row per credential in the same five-column
    // order. A null password becomes an empty cell.
    val rows = listOf(listOf(tr("Jméno"), tr("Role"), tr("Přihlašovací jméno"), tr("Heslo"), tr("Třída / poznámka"))) +
        credentials.map { listOf(it.name, it.role, it.username, it.password ?: "", it.info) }
    // Rows end with CRLF and cells are separated by semicolons. Every cell is quoted with inner
    // quotes doubled, so a name like Jan "Honza" becomes "Jan ""Honza""", and a semicolon inside a
    // value cannot split the cell.
    return rows.joinToString("\r\n") { row ->
        row.joinToString(";") { cell -> "\"" + cell.replace("\"", "\"\"") + "\"" }
    }
}
