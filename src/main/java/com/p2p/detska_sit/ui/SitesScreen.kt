/*
 * Shows and edits a list of allowed websites grouped into categories, each tied to a set of pupil
 * age bands. The screen loads an AllowedSites snapshot through LaunchedEffect keyed on a reload
 * counter. Every edit goes through act, which runs the API call, shows the resulting message and
 * bumps the counter on success, so the whole list is refetched rather than patched locally. Edit
 * controls appear only when the snapshot's canEdit is true.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.AllowedSites
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.launch

/**
 * Display labels for band codes with their age ranges; a code missing from this map is shown as
 * the raw code.
 */
private val BAND_LABELS = mapOf("A" to "A 6–9", "B" to "B 10–12", "C" to "C 13–14", "D" to "D 15–18")

/**
 * „Povolené weby": kategorie webů, na které se smí odkazovat z nástěnek, a věkové skupiny žáků,
 * pro které je kategorie povolená. Upravovat lze jen při `canEdit`.
 */
@Composable
fun SitesScreen(api: ApiClient) {
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet; the spinner is shown until the first successful load.
    var data by remember { mutableStateOf<AllowedSites?>(null) }
    var message by remember { mutableStateOf<UiMessage?>(null) }
    // Only a change signal: incrementing it restarts the LaunchedEffect below and refetches.
    var reload by remember { mutableStateOf(0) }
    var newCategory by remember { mutableStateOf("") }

    LaunchedEffect(reload) {
        // On error the previous data is kept, so a failed reload leaves the last list on screen
        // with the error banner.
        val (result, error) = runAction { api.allowedSites() }
        if (result != null) data = result
        if (error != null) message = error
    }

    // Runs in the screen's coroutine scope and replaces the banner with runAction's second value;
    // reload happens only when the first value is non-null.
    fun act(ok: String, block: suspend () -> Unit) = scope.launch {
        val (done, error) = runAction(ok) { block() }
        message = error
        if (done != null) reload++
    }

    // Copied to a local because a delegated state property cannot be smart-cast after the null
    // check.
    val sites = data
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tr("Povolené weby"), color = Slate900, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The administrator note is added only once data has loaded and canEdit is false; while
        // loading, nothing is appended.
        Text(
            tr("Na nástěnky tříd a kroužků se smějí dávat jen odkazy na weby z tohoto seznamu; žák jen z kategorií povolených pro jeho věk. Nástěnek „Rodiče a učitelé“ se to netýká.") +
                (if (sites != null && !sites.canEdit) tr(" Seznam upravuje administrátor.") else ""),
            color = Slate500,
        )
        MessageBanner(message)

        if (sites == null) {
            CircularProgressIndicator()
            // Ends the Column content early, so no cards render until data exists.
            return@Column
        }

        sites.categories.forEach { category ->
            SectionCard(title = "${category.name} (${category.sites.size})") {
                // Chips for the age bands the category is allowed for.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Žáci: "), color = Slate500, fontSize = 13.sp)
                    // One chip per band the server lists; selected when the category already
                    // contains it.
                    sites.bands.forEach { band ->
                        FilterChip(
                            selected = band in category.bands,
                            onClick = {
                                act(tr("{1}: povoleno pro {2}.", category.name, (if (band in category.bands) category.bands - band else category.bands + band).joinToString().ifEmpty { tr("nikoho z žáků") })) {
                                    // Sends the same toggled set as the message, replacing the
                                    // category's full band list.
                                    api.setCategoryBands(category.id, if (band in category.bands) category.bands - band else category.bands + band)
                                }
                            },
                            label = { Text(BAND_LABELS[band] ?: band, fontSize = 12.sp) },
                            modifier = Modifier.padding(end = 4.dp),
                            enabled = sites.canEdit,
                        )
                    }
                }
                category.sites.forEach { site ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(site.name, fontWeight = FontWeight.Medium)
                            // The note is appended after a separator only when it is non-null.
                            Text("${site.domain}" + if (site.note != null) " · ${site.note}" else "", color = Slate500, fontSize = 12.sp)
                        }
                        if (sites.canEdit) {
                            // The same delete call serves sites and categories, told apart by the
                            // first argument.
                            TextButton(onClick = { act(tr("{1} je odebraný.", site.domain)) { api.deleteSite("site", site.id) } }, content = { Text(tr("Smazat")) })
                        }
                    }
                }
                if (sites.canEdit) {
                    // Keyed on the category id so each card keeps its own inputs and they reset if
                    // a different category takes this position.
                    var domain by remember(category.id) { mutableStateOf("") }
                    var name by remember(category.id) { mutableStateOf("") }
                    OutlinedTextField(domain, { domain = it }, label = { Text(tr("Doména / odkaz")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(name, { name = it }, label = { Text(tr("Název (volitelně)")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Row(verticalAlignment = Alignment.Top) {
                        // Inputs are captured before launching; the fields are cleared only if
                        // addSite returns normally. The name may be sent empty.
                        Button(onClick = { val dm = domain; val nm = name; act(tr("{1} je přidaný.", dm)) { api.addSite(category.id, dm, nm); domain = ""; name = "" } }, enabled = domain.isNotBlank(), content = { Text(tr("Přidat")) })
                        Spacer(modifier = Modifier.weight(1f))
                        TextButton(onClick = { act(tr("Kategorie je smazaná.")) { api.deleteSite("category", category.id) } }, content = { Text(tr("Smazat kategorii")) })
                    }
                }
            }
        }

        if (sites.canEdit) {
            SectionCard(title = tr("Nová kategorie")) {
                OutlinedTextField(newCategory, { newCategory = it }, label = { Text(tr("Název kategorie")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Same pattern: the name is captured at click time and the field cleared only
                // after the add call returns.
                Button(onClick = { val n = newCategory; act(tr("Kategorie {1} je přidaná.", n)) { api.addSiteCategory(n); newCategory = "" } }, enabled = newCategory.isNotBlank(), content = { Text(tr("Přidat kategorii")) })
            }
        }
    }
}
