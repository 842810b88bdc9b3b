/*
 * Compose screens that show and renew a group's class code, log a kiosk into a class by that code,
 * and set a child's picture password. Every server call runs in a coroutine from
 * rememberCoroutineScope through runAction. Its result is split into a value and a UiMessage, and
 * the screen uses that pair to decide what to show next. State tied to a group or child is keyed
 * on its id, so switching ids starts fresh.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.KidsClass
import kotlinx.coroutines.launch

/** Row displaying a class code with show, copy and renew actions. */
@Composable
fun ClassCodeRow(api: ApiClient, groupId: String) {
    val clipboard = LocalClipboardManager.current
    // Keyed on groupId, so moving to another group drops the shown code, the loaded flag and any
    // message, and the row starts hidden again.
    var code by remember(groupId) { mutableStateOf<String?>(null) }
    // Stays false until a fetch returns without a message, and it alone decides whether the
    // trailing button shows the code or offers generating and renewing.
    var loaded by remember(groupId) { mutableStateOf(false) }
    var message by remember(groupId) { mutableStateOf<UiMessage?>(null) }
    val scope = rememberCoroutineScope()

    InlineMessage(message)
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Kód třídy: ", fontSize = 13.sp)
            if (!loaded) {
                Text("…", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (code != null) {
                SelectionContainer {
                    Text(
                        code!!,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 3.sp
                    )
                }
                // Reached only in the branch where code is non-null, and the copied text is the
                // plain code without the on-screen letter spacing.
                IconButton(onClick = { clipboard.setText(AnnotatedString(code!!)) }) {
                    Icon(Icons.Outlined.ContentCopy, "Kopírovat kód")
                }
            } else {
                Text("— žádný kód", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Takes the leftover width, so the action button sits at the row's right end.
            Spacer(Modifier.weight(1f))
            if (!loaded) {
                // the existing code is fetched only on request
                TextButton(onClick = {
                    scope.launch {
                        val (c, m) = runAction(null) { api.classCode(groupId) }
                        code = c
                        // A returned message leaves loaded false, so the show button stays for
                        // another try. With no message, a null code means the group has none and
                        // the generate button follows.
                        loaded = m == null
                        message = m
                    }
                }) { Text("Zobrazit kód") }
            } else if (code == null) {
                OutlinedButton(onClick = {
                    scope.launch {
                        val (c, m) = runAction(null) { api.newClassCode(groupId) }
                        // Here loaded is already true, so a generation that yields no code keeps
                        // the empty state and its button.
                        if (c != null) {
                            code = c
                        }
                        message = m
                    }
                }) { Text("Vygenerovat kód") }
            } else {
                OutlinedButton(onClick = {
                    scope.launch {
                        val (c, m) = runAction(null) { api.newClassCode(groupId) }
                        // A null result keeps the current code shown, since it still stands.
                        if (c != null) {
                            code = c
                        }
                        message = m
                    }
                }) { Text("Nový kód") }
            }
        }
    }
}

/** Kiosk login: the class is looked up by its class code. */
@Composable
fun KidsLoginScreen(api: ApiClient, content: @Composable (KidsClass) -> Unit) {
    var code by remember { mutableStateOf("") }
    var cls by remember { mutableStateOf<KidsClass?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Copied to a local so the delegated state can be smart-cast to non-null for content.
    val current = cls
    if (current != null) {
        // Once a class is set, the form is replaced, and nothing in this function clears cls
        // again.
        content(current)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Kód třídy", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(value = code, onValueChange = { code = it }, singleLine = true)
            Button(onClick = {
                scope.launch {
                    // The text is sent as typed, without trimming. cls takes whatever comes back,
                    // so a lookup without a class keeps the form, with the message text shown
                    // below it.
                    val (c, m) = runAction(null) { api.kidsClass(code) }
                    cls = c
                    message = m?.text
                }
            }) { Text("Pokračovat") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Lets an adult pick the pictures that form a child's picture password. */
@Composable
fun PicturePasswordSetter(api: ApiClient, childId: String, choices: List<String>) {
    // Keeps tap order: with choices [A, B, C], tapping C then A gives [C, A], and tapping C again
    // gives [A]. Keyed on childId, so another child starts empty.
    var selected by remember(childId) { mutableStateOf(listOf<String>()) }
    var message by remember(childId) { mutableStateOf<UiMessage?>(null) }
    val scope = rememberCoroutineScope()

    // Only reports the outcome, and the selection stays as it is after saving.
    fun save(pictures: List<String>) {
        scope.launch {
            val (_, m) = runAction(null) { api.setPicturePassword(childId, pictures) }
            message = m
        }
    }

    InlineMessage(message)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            choices.forEach { picture ->
                val chosen = picture in selected
                // Buttons follow choices order, while the saved list follows selection order.
                OutlinedButton(onClick = { selected = if (chosen) selected - picture else selected + picture }) {
                    Text(if (chosen) "✓ $picture" else picture)
                }
            }
        }
        Button(onClick = { save(selected) }) { Text("Uložit") }
    }
}
