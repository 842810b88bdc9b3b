/*
 * Draws a page-manager section: a field and button for creating a new page, then the list of
 * existing pages. All data arrives in MutableState holders passed in by the caller, and the small
 * reader functions return their current values. The create button's click goes to onButtonClick
 * and each row's click goes to onRowClick. selectOwner changes the owner text and clears the
 * current selection.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsOwners
import com.p2p.detska_sit.api.CmsPageRow
import com.p2p.detska_sit.api.VISIBILITY_LABELS
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Each reader returns the holder's current value. When a reader is called during composition,
 * Compose recomposes the caller whenever that value changes.
 */
private fun readOwners(state: MutableState<CmsOwners?>): CmsOwners? = state.value

fun readString4(state: MutableState<String>): String = state.value

private fun readString7(state: MutableState<String?>): String? = state.value

private fun readPages(state: MutableState<List<CmsPageRow>?>): List<CmsPageRow>? = state.value

fun readNewTitle(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<UiMessage?>): UiMessage? = state.value

// Switching the owner clears the previously selected value.
private fun selectOwner(owner: String, ownerState: MutableState<String>, selectedState: MutableState<String?>) {
    setManagerText(ownerState, owner)
    // Set to null after the owner text is updated, so a selection made under the previous owner
    // does not carry over.
    selectedState.value = null
}

// ═══════════════════════════════════════════════════════════════
// Section card
// ═══════════════════════════════════════════════════════════════

@Composable
private fun ColumnScope.sectionContent(
    scope: CoroutineScope,
    client: ApiClient,
    owner: String,
    onOpenPage: (String?) -> Unit,
    newTitleState: MutableState<String>,
    messageState: MutableState<UiMessage?>,
    selectedState: MutableState<String?>,
    pagesState: MutableState<List<CmsPageRow>?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = readNewTitle(newTitleState),
            onValueChange = { setManagerText(newTitleState, it) },
            modifier = Modifier.weight(1f),
            label = { Text(tr("Název nové stránky")) },
            singleLine = true,
        )
        Button(
            onClick = { onButtonClick(scope, onOpenPage, client, owner, messageState, newTitleState, selectedState) },
            enabled = readNewTitle(newTitleState).isNotBlank(),
        ) {
            Text(tr("Vytvořit"))
        }
    }

    val pages = readPages(pagesState)
    // A null list means the pages are not loaded yet, so a spinner is shown. An empty list means
    // there are no pages, so a message is shown instead.
    if (pages == null) {
        CircularProgressIndicator()
    } else if (pages.isEmpty()) {
        Text(tr("Zatím tu nejsou žádné stránky."), color = Slate500)
    } else {
        for (row in pages) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onRowClick(onOpenPage, row) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Home page, published page or draft
                val icon = when {
                    // isHome is tested first, so a home page that is also published still gets the
                    // house icon.
                    row.isHome -> "🏠"
                    row.published -> "👁"
                    else -> "📝"
                }
                Text(icon, modifier = Modifier.width(32.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(row.title + if (row.isHome) tr(" (hlavní stránka)") else "", fontWeight = FontWeight.Medium)
                    val publishedLabel = if (row.published) tr("Zveřejněno") else tr("Koncept")
                    // A visibility value with no entry in VISIBILITY_LABELS is shown as its raw
                    // text.
                    val visLabel = VISIBILITY_LABELS[row.visibility] ?: row.visibility
                    // The home page never gets the menu marker, even when showInMenu is true.
                    val menuPart = if (row.showInMenu && !row.isHome) " · v menu" else ""
                    val authorPart = row.author?.let { " · $it" } ?: ""
                    // For example, a published non-home row in the menu with no author gives the
                    // published label, then the visibility label, then " · v menu".
                    Text("$publishedLabel · $visLabel$menuPart$authorPart", color = Slate500, fontSize = 12.sp)
                }
                Text(tr("Upravit ›"), color = Indigo600, fontSize = 14.sp)
            }
        }
    }
}
