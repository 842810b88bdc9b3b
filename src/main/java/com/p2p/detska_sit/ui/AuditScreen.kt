/*
 * Lists change-log entries that match a search text, optionally limited to one school. Typing in
 * the query field only edits remembered text. Pressing the button bumps a counter that keys the
 * load effect, so a load runs once on first show and then once per press. Each load replaces the
 * list, and replaces the banner with its error or with null, so every search clears the message
 * left by the previous one.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.AuditEntry
import com.p2p.detska_sit.i18n.tr

/** „Záznam změn": who changed what and when, searched by name or class; [schoolId] narrows it to one school. */
@Composable
fun AuditScreen(api: ApiClient, schoolId: String? = null) {
    val query = remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<AuditEntry>?>(null) }
    var message by remember { mutableStateOf<UiMessage?>(null) }
    // Because the counter starts at 0, the effect also runs on first composition, with an empty
    // query.
    var search by remember { mutableStateOf(0) }

    // Each search reads the query as it is when the button is pressed; a failure empties the list.
    LaunchedEffect(search) {
        val (result, error) = runAction { loadAuditEntries(api, schoolId, query) }
        // A null result becomes an empty list rather than null, so a failed search shows "no
        // entries" instead of leaving the spinner up.
        entries = result ?: emptyList()
        // This is assigned even when the error is null, which clears an earlier error after a
        // successful search.
        message = error
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tr("Záznam změn"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(tr("Kdo a kdy založil účet, propojil rodiče s dítětem, přidal někoho do školy nebo skupiny nebo nastavil heslo."), color = Slate500)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = auditSearchLabel,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = { search++ }, content = auditSearchButton)
        }
        MessageBanner(message)
        val list = entries
        // The spinner shows only before the first result, because failures become an empty list.
        // During later searches the old list stays visible until the new one arrives.
        when {
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text(tr("Žádné záznamy."), color = Slate500)
            else -> SectionCard(tr("Záznam změn") + " (${list.size})") {
                list.forEach { e ->
                    Column {
                        Text("${e.actor} · ${e.action}", fontWeight = FontWeight.Medium, color = Slate900)
                        Text(e.summary, color = tc(0xFF475569), fontSize = 14.sp)
                        // Shows the label when it has text, and otherwise the raw createdAt value.
                        Text(e.label.ifEmpty { e.createdAt }, color = Slate500, fontSize = 12.sp)
                    }
                    // A divider follows every entry, including the last one.
                    HorizontalDivider(color = Slate200)
                }
            }
        }
    }
}
