package com.p2p.detska_sit.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ModerationEntry
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

/** The queue's filters: the server's filter value and its (untranslated) label. */
private val MODERATION_FILTERS = listOf("PENDING" to "Čeká", "ESCALATED" to "Eskalováno", "RESOLVED" to "Vyřešeno")

/** How a resolved item ended, by its status. */
private val MODERATION_OUTCOMES = mapOf(
    "IMAGE_DELETED" to "Obrázek smazán", "REMOVED" to "Obsah odstraněn",
    "IMAGE_APPROVED" to "Obrázek schválen", "FALSE_ALARM" to "Falešný poplach",
)

/** „Fronta moderace": reported and held-back content by filter, with the moderator's decisions. */
@Composable
fun ModerationScreen(api: ApiClient) {
    val scope = rememberCoroutineScope()
    val filter = remember { mutableStateOf("PENDING") }
    var items by remember { mutableStateOf<List<ModerationEntry>?>(null) }
    val message = remember { mutableStateOf<UiMessage?>(null) }
    val reload = remember { mutableStateOf(0) }
    val notes = remember { mutableStateMapOf<String, String>() }

    // A filter change or a successful action loads the list again; a failed load keeps the old one.
    LaunchedEffect(filter.value, reload.value) {
        val (result, error) = runAction { loadModerationEntries(api, filter) }
        if (result != null) items = result
        if (error != null) message.value = error
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tr("Fronta moderace"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(tr("Obsah zachycený filtrem, sporné obrázky z automatické kontroly a zprávy nahlášené žáky z tvých skupin."), color = Slate500)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MODERATION_FILTERS.forEach { (id, label) ->
                FilterChip(
                    selected = filter.value == id,
                    onClick = { if (filter.value != id) { filter.value = id; items = null } },
                    label = { Text(tr(label)) },
                )
            }
        }
        MessageBanner(message.value)
        val list = items
        when {
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text(
                if (filter.value == "PENDING") tr("🛡️ Ve tvých skupinách je aktuálně vše v pořádku.") else tr("Žádné položky."),
                color = Slate500,
            )
            else -> list.forEach { item ->
                ModerationCard(item, api, notes) { successText, action ->
                    scope.launch { moderateEntry(successText, api, item, action, notes, message, reload) }
                }
            }
        }
    }
}

/** One item: what was caught and why, its author, the image behind a click, then the decision or its outcome. */
@Composable
private fun ModerationCard(
    item: ModerationEntry,
    api: ApiClient,
    notes: SnapshotStateMap<String, String>,
    onAction: (successText: String, action: String) -> Unit,
) {
    val (badge, badgeColor) = when (item.type) {
        "IMAGE" -> tr("👁️ KONTROLA OBRÁZKU") to tc(0xFF7C3AED)
        "FILTER" -> tr("🛡️ ZACHYTIL FILTR") to tc(0xFFB45309)
        else -> tr("⚠️ NAHLÁŠENO") to Rose600
    }
    val open = item.status == "PENDING" || item.status == "ESCALATED"
    Column(
        Modifier.fillMaxWidth().background(tc(0xFFFFFFFF), RoundedCornerShape(12.dp))
            .border(1.dp, Slate200, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(badge, color = badgeColor, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(tr("  {1} · závažnost {2}", item.label.ifEmpty { item.createdAt }, item.severity), color = Slate500, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(item.author.avatar, item.author.name, api, size = 32.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(item.author.name, fontWeight = FontWeight.Medium, color = Slate900)
                if (item.author.roleLabel.isNotEmpty()) Text(item.author.roleLabel, color = Slate500, fontSize = 12.sp)
            }
        }
        item.recipient?.let { Text(tr("Komu: {1}", it), color = Slate500, fontSize = 13.sp) }
        item.reporter?.let { Text("⚑ $it", color = Slate500, fontSize = 13.sp) }
        item.reason?.let { Text(it, color = tc(0xFFB45309), fontSize = 13.sp) }
        if (item.content.isNotEmpty()) {
            Text(
                item.content,
                color = Slate900,
                modifier = Modifier.fillMaxWidth().background(tc(0xFFF1F5F9), RoundedCornerShape(8.dp)).padding(10.dp),
            )
        }
        val url = item.imageUrl
        if (url != null) {
            HeldImage(url, api)
        } else if (item.type == "IMAGE") {
            Text(tr("Obrázek už byl smazán."), color = Slate500, fontSize = 13.sp)
        }
        if (item.imageLabels.isNotEmpty()) Text(item.imageLabels.joinToString(" · "), color = Slate500, fontSize = 12.sp)
        if (!open) {
            val outcome = MODERATION_OUTCOMES[item.status]?.let { tr(it) } ?: item.status
            Text(outcome + (item.resolvedBy?.let { " · $it" } ?: ""), color = tc(0xFF047857), fontWeight = FontWeight.Medium, fontSize = 13.sp)
        }
        item.note?.let { Text(tr("Poznámka: {1}", it), color = Slate500, fontSize = 13.sp) }
        if (open) {
            OutlinedTextField(
                value = notes[item.id].orEmpty(),
                onValueChange = { notes[item.id] = it },
                label = ComposableSingletonsCommunityScreens.noteLabel,
                modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (url != null) {
                    Button(
                        onClick = { onAction(tr("Obrázek je schválený a zobrazí se."), "approve_image") },
                        content = ComposableSingletonsCommunityScreens.approveImageButton,
                    )
                    OutlinedButton(
                        onClick = { onAction(tr("Obrázek byl smazán."), "delete_image") },
                        content = ComposableSingletonsCommunityScreens.deleteImageButton,
                    )
                } else {
                    OutlinedButton(
                        onClick = { onAction(tr("Označeno jako falešný poplach."), "false_alarm") },
                        content = ComposableSingletonsCommunityScreens.falseAlarmButton,
                    )
                    if (item.recipient != null && !item.messageRemoved) {
                        OutlinedButton(onClick = { onAction(tr("Vyřešeno."), "remove") }) { Text(tr("Odstranit zprávu"), color = Rose600) }
                    }
                }
                if (item.status == "PENDING") {
                    OutlinedButton(
                        onClick = { onAction(tr("Předáno vedení školy."), "escalate") },
                        content = ComposableSingletonsCommunityScreens.escalateButton,
                    )
                }
            }
        }
    }
}

/** A held-back image stays hidden until the moderator asks to see it. */
@Composable
private fun HeldImage(url: String, api: ApiClient) {
    val shown: MutableState<Boolean> = remember(url) { mutableStateOf(false) }
    if (!shown.value) {
        Text(
            tr("👁️ Klikni pro zobrazení obrázku"),
            color = Indigo600,
            modifier = Modifier.fillMaxWidth().background(tc(0xFFEEF2FF), RoundedCornerShape(8.dp))
                .clickable { shown.value = true }.padding(16.dp),
        )
        return
    }
    val bitmap = rememberPrivateImage(url, api)
    if (bitmap == null) {
        CircularProgressIndicator()
    } else {
        Image(
            bitmap = bitmap,
            contentDescription = tr("Zadržený obrázek"),
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
