package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsMenuItem
import com.p2p.detska_sit.api.CmsMenuSection
import com.p2p.detska_sit.api.CmsPageRow
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

// The CMS screens' small shared parts: the inline run of the HTML parser, the save body of the
// editor, the manager's search field, pills and delete button, and the callbacks of the manager's
// section card.

/** A piece of text with one style; `href` makes it a link. */
data class InlineRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val code: Boolean = false,
    val href: String? = null,
) {
    /** Same style and link, whatever the text. */
    fun sameStyle(other: InlineRun): Boolean = copy(text = "") == other.copy(text = "")
}

/** The page menu's rows: each link of a section is one row. */
val CmsMenuSection.items: List<CmsMenuItem> get() = links.map { CmsMenuItem(it.title, it.id) }

/** The PATCH body of a page (the same keys that saveCmsPage sends). */
@Serializable
data class PageSavePayload(
    val title: String,
    val slug: String,
    val visibility: String,
    val published: Boolean,
    val showInMenu: Boolean,
    val sortOrder: Int,
    val audience: List<String>,
    val inHeader: Boolean,
    val inSidebar: Boolean,
    val content: String,
) {
    fun toJson(): JsonObject = Json.encodeToJsonElement(this).jsonObject
}

@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A small rounded label (a page's address, its state). */
@Composable
fun StatusPill(text: String, color: Color = Slate500, bold: Boolean = false) {
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontWeight = if (bold) FontWeight.SemiBold else null,
        modifier = Modifier.background(Slate100, RoundedCornerShape(999.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** A red text button that asks [message] in a dialog and runs [onConfirm] only when confirmed. */
@Composable
fun confirmedDangerButton(label: String, title: String, message: String, onConfirm: () -> Unit) {
    var asking by remember { mutableStateOf(false) }
    TextButton(onClick = { asking = true }) { Text(label, color = Rose600) }
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(title) },
            text = { Text(message) },
            confirmButton = {
                Button(
                    onClick = { asking = false; onConfirm() },
                    colors = ButtonDefaults.buttonColors(containerColor = Rose600),
                ) { Text(label) }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(tr("Zrušit")) } },
        )
    }
}

/**
 * The create button of sectionContent: a page titled by the field, of [owner], in the scope that
 * [selectedState] holds, then its editor (cmsManagerCreate). Without a scope nothing is created.
 */
internal fun onButtonClick(
    scope: CoroutineScope,
    onOpenPage: (String?) -> Unit,
    client: ApiClient,
    owner: String,
    messageState: MutableState<UiMessage?>,
    newTitleState: MutableState<String>,
    selectedState: MutableState<String?>,
) {
    val pageScope = selectedState.value ?: return
    scope.launch { cmsManagerCreate(onOpenPage, client, owner, mutableStateOf(pageScope), newTitleState, messageState) }
}

internal fun onRowClick(onOpenPage: (String?) -> Unit, row: CmsPageRow) {
    onOpenPage(row.id)
}

/** Saves only the audience of page [pageId], then goes back. */
internal suspend fun publishEdit(onBack: () -> Unit, api: ApiClient, pageId: String, audience: MutableState<List<String>>) {
    api.cmsSave(pageId, buildJsonObject { put("audience", JsonArray(audience.value.map { JsonPrimitive(it) })) })
    onBack()
}
