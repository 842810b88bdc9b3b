/*
 * Renders the edit form for one CMS page inside the caller's column: a publish switch, a
 * visibility picker, audience chips, menu or sidebar switches, number and description fields, a
 * fixed notice, and preview and save buttons. Every editable value is a MutableState owned by the
 * caller. This code reads those states for display and writes user edits straight back into them.
 * Saving is handed to saveCmsPage together with the coroutine scope, client, page name and saving
 * flag. For home pages the publish switch is disabled, and the audience, menu, number and
 * description controls and the save button are hidden.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsPageEdit
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.CmsEditSectionContent(
    edit: CmsPageEdit,
    pageScope: MutableState<String>,
    number: MutableState<String>,
    description: MutableState<String>,
    published: MutableState<Boolean>,
    extraScopes: MutableState<Set<String>>,
    topMenu: MutableState<Boolean>,
    sidebar: MutableState<Boolean>,
    rightSidebar: MutableState<Boolean>,
    onPreview: (String) -> Unit,
    pageName: String,
    scope: CoroutineScope,
    client: ApiClient,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the free width, which pushes the switch to the row's
        // right end.
        Text(tr("Zveřejněno"), modifier = Modifier.weight(1f))
        // For home pages the switch cannot be toggled, so published keeps whatever value the
        // caller supplied.
        Switch(checked = published.value, onCheckedChange = { published.value = it },
            enabled = !edit.isHome)
    }
    // Each visibility becomes a (value, label) pair; pageScope.value is passed as the current
    // selection and the callback stores the chosen value back into pageScope.
    val opts = edit.visibilities.map { it.value to it.label }
    Picker(
        tr("Kdo stránku uvidí"),
        opts,
        pageScope.value,
        { pageScope.value = it },
        Modifier.fillMaxWidth(),
    )
    // Audience chips only make sense for pages that are not open to anonymous visitors.
    if (!edit.isHome && pageScope.value != "ANONYMOUS") {
        Text(tr("Komu se zobrazí"), fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per AUDIENCE_LABELS entry; a chip shows as selected when its key is in
            // extraScopes, and clicking hands the key and the whole state to toggleAudience.
            for ((audienceKey, audienceLabel) in AUDIENCE_LABELS) {
                FilterChip(
                    selected = audienceKey in extraScopes.value,
                    onClick = { toggleAudience(audienceKey, extraScopes) },
                    label = { Text(audienceLabel) },
                )
            }
        }
    }

    if (!edit.isHome) {
        // Only pages with scope GLOBAL get two separate switches; every other scope gets a single
        // switch bound directly to sidebar.
        if (edit.scope == "GLOBAL") {
            // The sidebar flag stays on while either the top menu or the right sidebar is on.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Horní menu webu"), modifier = Modifier.weight(1f))
                // topMenu is assigned before sidebar is recomputed, so the OR sees the new value:
                // with rightSidebar off, switching topMenu on sets sidebar true, and switching it
                // off again sets sidebar false.
                Switch(
                    checked = topMenu.value,
                    onCheckedChange = {
                        topMenu.value = it
                        sidebar.value = topMenu.value || rightSidebar.value
                    },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Pravá lišta v aplikaci"), modifier = Modifier.weight(1f))
                Switch(
                    checked = rightSidebar.value,
                    onCheckedChange = {
                        rightSidebar.value = it
                        sidebar.value = topMenu.value || rightSidebar.value
                    },
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Zobrazit v pravé liště"), modifier = Modifier.weight(1f))
                // In this branch only sidebar changes; topMenu and rightSidebar are left
                // untouched.
                Switch(
                    checked = sidebar.value,
                    onCheckedChange = { sidebar.value = it },
                )
            }
        }
        // Only digits and a minus sign are accepted.
        OutlinedTextField(
            value = number.value,
            onValueChange = { number.value = it.filter { c -> c.isDigit() || c == '-' } },
            label = { Text(tr("Číslo v nadpisu boxu (prázdné = bez čísla)")) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Free text with no filtering, kept to a single line.
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it },
            label = { Text(tr("Popisek v boxu")) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }

    // This notice appears for every page, home pages included.
    Text(
        tr("🛡️ Na veřejné stránky nedávej fotky dětí, jména žáků ani kontakty na ně bez souhlasu rodičů. Z nahraných fotek automaticky mažeme údaje o poloze."),
        fontSize = 12.sp,
        color = tc(0xFF92400E),
        modifier = Modifier
            .fillMaxWidth()
            .background(tc(0xFFFFFBEB), RoundedCornerShape(8.dp))
            .padding(8.dp),
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Preview is offered even on home pages and receives the same pageName that saving uses.
        OutlinedButton(
            onClick = { onPreview(pageName) },
        ) { Text(tr("Náhled")) }
        // The save button is hidden for home pages, which is the only way this form triggers
        // saveCmsPage.
        if (!edit.isHome) {
            TextButton(onClick = {
                saveCmsPage(scope, onSaved, client, pageName, saving)
            }) { Text(tr("Uložit změny"), fontWeight = FontWeight.Bold) }
        }
    }
}
