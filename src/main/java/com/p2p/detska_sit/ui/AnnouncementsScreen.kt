/*
 * Shows the announcements list and, when the loaded data offers any targets, a form to publish a
 * new announcement for a chosen target. A LaunchedEffect keyed on reload.value loads the data. The
 * publish and delete helpers are handed the reload holder itself, so any change they make to it
 * starts a fresh load. The loaded data, banner message, chosen target and form fields all live in
 * remembered state: the screen shows a spinner while the data is null, then the form and one card
 * per announcement.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.AnnouncementsData
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

// Oznámení školy a učitelů; kdo smí, zveřejní nové pro vybranou třídu nebo školu.
@Composable
fun AnnouncementsScreen(api: ApiClient) {
    // The click handlers launch the suspending publish and delete helpers in this scope, which is
    // tied to the composition, so their work is cancelled if the screen leaves it.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<AnnouncementsData?>(null) }
    // An empty text means no message yet.
    val message = remember { mutableStateOf(UiMessage("")) }
    // This counter's value keys the load effect. The starting 0 gives the first load, and each
    // later change of the value gives another.
    val reload = remember { mutableStateOf(0) }
    // Holds the id of the chosen target. It stays null until a load picks one, and remains null if
    // the loaded data has no targets.
    val target = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    LaunchedEffect(reload.value) {
        val (res, err) = runAction(null) { loadAnnouncements(api) }
        // A failed load leaves any earlier data on screen and only sets the banner message.
        if (res != null) {
            data = res
            // The first target is chosen until the user picks another one that still exists.
            if (res.targets.none { it.id == target.value }) target.value = res.targets.firstOrNull()?.id
        }
        if (err != null) message.value = err
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tr("Oznámení"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(
            tr("Zprávy od školy a učitelů. Vidí je žáci dané školy nebo třídy, jejich rodiče a učitelé."),
            color = Slate500, fontSize = 14.sp,
        )
        // takeIf turns the empty placeholder into null, so the banner gets null until a message
        // has been set.
        MessageBanner(message.value.takeIf { it.text.isNotEmpty() })
        // Copying the delegated state into a local lets the null check smart-cast d for the rest
        // of the block.
        val d = data
        if (d == null) {
            CircularProgressIndicator()
        } else {
            // With no targets the whole form is skipped, so only users who are offered at least
            // one target see a publish button.
            if (d.targets.isNotEmpty()) {
                SectionCard(tr("Nové oznámení")) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        d.targets.forEach { t ->
                            FilterChip(selected = target.value == t.id, onClick = { target.value = t.id }, label = { Text(t.label) })
                        }
                    }
                    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = announcementTitleLabel, singleLine = true)
                    OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = announcementTextLabel, minLines = 3)
                    // The helper receives the state holders rather than their values, so it works
                    // with the form as it stands when the button is clicked.
                    Button(
                        onClick = { scope.launch { publishAnnouncementAction(api, target, title, body, message, reload) } },
                        content = publishAnnouncementButton,
                    )
                }
            }
            if (d.items.isEmpty()) Text(tr("Zatím žádná oznámení."), color = Slate500)
            d.items.forEach { a ->
                SectionCard(a.title) {
                    // An empty label becomes null and listOfNotNull drops it. For example, label
                    // "", audience "4.B" and author "Teacher" give "4.B · Teacher".
                    Text(listOfNotNull(a.label.ifEmpty { null }, a.audience, a.author).joinToString(" · "), color = Slate500, fontSize = 12.sp)
                    Text(a.body, color = tc(0xFF334155), fontSize = 15.sp)
                    // The delete button appears only on items whose canDelete flag is set.
                    if (a.canDelete) {
                        TextButton(onClick = { scope.launch { deleteAnnouncementAction(api, a, message, reload) } }, content = deleteAnnouncementButton)
                    }
                }
            }
        }
    }
}
