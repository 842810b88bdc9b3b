/*
 * Shows the CMS pages of one scope and owner, and lets the user filter, edit, delete or create
 * them. The owner list loads once; the selected tab and the picker then decide the owner, and an
 * effect keyed on scope and owner reloads the pages whenever either changes. Deleting reloads the
 * list directly, and creating is handed to cmsManagerCreate together with the state holders for
 * scope, title and message. All state lives in remembered Compose state, so it survives
 * recomposition but not leaving the screen.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsOwners
import com.p2p.detska_sit.api.CmsPageRow
import com.p2p.detska_sit.api.CmsPageView
import com.p2p.detska_sit.api.GROUP_TYPE_LABELS
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.launch

private fun pageScreenView(state: MutableState<CmsPageView?>): CmsPageView? = state.value

private fun pageScreenMessage(state: MutableState<UiMessage?>): UiMessage? = state.value

/**
 * Passes only the view's id to the callback, not the view itself.
 */
private fun pageScreenSelect(onSelect: (String) -> Unit, view: CmsPageView) {
    onSelect(view.id)
}

// Global and wiki pages belong to no school or group.
private fun ownerless(scope: String): Boolean =
    scope == "GLOBAL" || scope == "WIKI"

/** The pages of the scopes' owners; [initialOwnerId] is the owner shown first (else the first one). */
@Composable
fun CmsManagerScreen(api: ApiClient, title: String, scopes: List<String>, onEdit: (String) -> Unit, initialOwnerId: String? = null) {
    // Coroutines launched from this scope for create and delete are tied to this composition and
    // are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    var owners by remember { mutableStateOf<CmsOwners?>(null) }
    // Calls first(), so scopes must not be empty. The holder is kept as a MutableState so it can
    // be passed to cmsManagerCreate, while scopeValue reads and writes through it.
    val scopeState = remember { mutableStateOf(scopes.first()) }
    var scopeValue by scopeState
    var ownerId by remember { mutableStateOf<String?>(null) }
    var pages by remember { mutableStateOf<List<CmsPageRow>?>(null) }
    var query by remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf<UiMessage?>(null) }
    var message by messageState
    val newTitle = remember { mutableStateOf("") }
    // Keyed on Unit, so this runs once per entry into composition. A failed call leaves owners
    // null, and the progress indicator at the top stays.
    LaunchedEffect(Unit) { owners = runCatching { api.cmsOwners() }.getOrNull() }

    // Rebuilt on every recomposition. Ownerless scopes get an empty list.
    val options: List<Pair<String, String>> = when (scopeValue) {
        "SCHOOL" -> owners?.schools?.map { it.id to it.name }
        "GROUP" ->
            owners?.groups?.map {
                // A group entry combines its name, the type label and the school name, joined by a
                // middle dot.
                it.id to "${it.name} (${GROUP_TYPE_LABELS[it.type]}) · ${it.schoolName}"
            }
        else -> emptyList()
    }.orEmpty()

    // Without an explicit choice the given owner is used where it is an option, else the first one.
    val owner = if (!ownerless(scopeValue)) ownerId ?: (options.firstOrNull { it.first == initialOwnerId } ?: options.firstOrNull())?.first else null
    // Restarts whenever the scope or the derived owner changes. Setting pages to null first shows
    // the spinner until the new list arrives.
    LaunchedEffect(scopeValue, owner) {
        pages = null
        // An owner-bound scope with no owner loads nothing and leaves pages null.
        if (!ownerless(scopeValue) && owner == null) return@LaunchedEffect
        // A failed load gives an empty list, so the list shows "no pages" rather than spinning
        // forever.
        pages = runCatching { api.cmsPages(scopeValue, owner) }.getOrElse { emptyList() }
    }

    // Does a case-insensitive substring match against title, slug or author, and a blank query
    // keeps every page. For example, the query " Home " becomes "home" and matches the slug
    // "homepage".
    fun filtered(): List<CmsPageRow> {
        val needle = query.trim().lowercase()
        return pages
            .orEmpty()
            .asSequence()
            .filter { needle.isEmpty() || it.title.lowercase().contains(needle) || it.slug.lowercase().contains(needle) || (it.author?.lowercase()?.contains(needle) == true) }
            .toList()
    }

    // Reloads the pages itself, because the effect's keys (scope and owner) do not change after a
    // delete and the effect would not rerun.
    suspend fun remove(view: CmsPageRow) {
        // Clears the old banner so the delete's outcome replaces it.
        message = null
        runCatching { deleteCmsPage(api, view.id) }.fold(
            onSuccess = { message = UiMessage("Stránka smazána") },
            onFailure = { message = UiMessage(it.message ?: tr("Něco se nepovedlo."), true) },
        )
        // Brings back the spinner while the fresh list is being fetched.
        pages = null
        pages = runCatching { api.cmsPages(scopeValue, owner) }.getOrElse { emptyList() }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        // Returning here keeps the tabs, picker and list hidden until the owners have loaded.
        if (owners == null) {
            CircularProgressIndicator()
            return@Column
        }
        // With only one scope there is nothing to switch, so no tab row is shown.
        if (scopes.size > 1) {
            PrimaryTabRow(selectedTabIndex = scopes.indexOf(scopeValue), containerColor = Color.Transparent) {
                // Switching tabs resets ownerId, so the owner falls back to initialOwnerId, or
                // else the first option, of the new scope.
                scopes.forEach { item ->
                    Tab(selected = item == scopeValue, onClick = { scopeValue = item; ownerId = null }, text = { Text(SCOPE_LABELS[item] ?: item) }, selectedContentColor = Indigo600, unselectedContentColor = Slate500)
                }
            }
        }
        if (!ownerless(scopeValue)) {
            // An owner-bound scope with no options stops the screen here. Every non-school scope
            // gets the class or club wording.
            if (options.isEmpty()) {
                Text(
                    if (scopeValue == "SCHOOL") tr("Nespravuješ žádnou školu.")
                    else tr("Nevedeš žádnou třídu ani kroužek."),
                    color = Slate500,
                )
                return@Column
            }
            // The picker shows the derived owner, and picking one sets ownerId, which takes
            // priority over the fallback.
            Picker(tr("Vyber"), options, owner, { ownerId = it }, Modifier.fillMaxWidth())
        }
        MessageBanner(message)
        // A new page of the picked scope and owner opens in the editor (cmsManagerCreate).
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newTitle.value, { setManagerText(newTitle, it) }, Modifier.weight(1f), label = { PageNameNewLabel() }, singleLine = true)
            // Ownerless scopes pass an empty owner id. The button stays disabled while the title
            // is blank.
            Button(onClick = { scope.launch { cmsManagerCreate(onEdit, api, owner.orEmpty(), scopeState, newTitle, messageState) } }, enabled = newTitle.value.isNotBlank()) { NewPageButtonLabel() }
        }

        SectionCard(tr("Stránky")) {
            SearchField(query, { query = it }, tr("Hledat nebo filtr") + " (název, slug, autor)")
            // Null means a load is still running.
            if (pages == null) {
                CircularProgressIndicator()
            } else {
                // Filtering runs on each recomposition, so typing in the search field updates the
                // list immediately.
                val list = filtered()
                if (list.isEmpty()) {
                    Text(tr("Žádné stránky"), color = Slate500)
                } else {
                    list.forEach { view ->
                        Card(modifier = Modifier.fillMaxWidth(), shape = RectangleShape, colors = CardDefaults.cardColors(containerColor = if (view.published) Slate50 else Amber50), elevation = CardDefaults.cardElevation(0.dp), border = BorderStroke(1.dp, Slate100)) {
                            Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(view.title, fontWeight = FontWeight.Bold, color = Slate900)
                                        StatusPill("/${view.slug}")
                                        if (!view.published) StatusPill("nepublikováno", color = Amber700, bold = true)
                                    }
                                    Text(tr("Autor") + ": ${view.author.orEmpty()}", color = Slate500, fontSize = 12.sp)
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Editing goes through the caller's callback with only the
                                        // page id.
                                        TextButton(onClick = { onEdit(view.id) }) { Text(tr("Upravit"), color = Indigo600) }
                                        confirmedDangerButton(
                                            "Smazat",
                                            title = tr("Smazat stránku"),
                                            message = tr("Smazat stránku") + " \"${view.title}\"?",
                                            onConfirm = { scope.launch { remove(view) } },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
