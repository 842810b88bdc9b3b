package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Approval
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.api.PublicUser
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

/** Children's photos waiting for approval, the class codes of the groups the user leads and the
 *  children's passwords: a parent's own children and the pupils of the groups the user leads. */
@Composable
fun StudentsScreen(profile: Profile, api: ApiClient) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<UiMessage?>(null) }
    val reload = remember { mutableStateOf(0) }
    var approvals by remember { mutableStateOf<List<Approval>?>(null) }
    var children by remember { mutableStateOf(profile.children) }
    val led = profile.memberships.filter { it.role == "LEADER" }
    LaunchedEffect(reload.value) {
        val (list, error) = runAction { api.approvals() }
        approvals = list ?: emptyList()
        if (error != null) message.value = error
    }
    LaunchedEffect(Unit) {
        if (led.isEmpty()) return@LaunchedEffect
        // The pupils of the groups the user leads join the user's own children.
        val (groups, error) = runAction { api.groups() }
        groups?.let { list ->
            children = (profile.children + list.filter { it.myRole == "LEADER" }.flatMap { it.members }
                .filter { it.role.startsWith("STUDENT_") }
                .map { PublicUser(it.id, it.name, it.role, it.roleLabel, it.bio, it.avatar) }).distinctBy { it.id }
        }
        if (error != null) message.value = error
    }
    val mine = profile.children.map { it.id }.toSet()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            if (led.isEmpty()) tr("Schvalování fotek") else tr("Žáci – hesla a fotky"),
            color = Slate900, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        MessageBanner(message.value)

        val waiting = approvals
        when {
            waiting == null -> CircularProgressIndicator()
            waiting.isEmpty() -> Text(tr("Žádná fotka nečeká na schválení."), color = Slate500)
            else -> waiting.forEach { approval ->
                SectionCard(tr("Nová fotka: {1}", approval.user.name)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(approval.user.avatar, approval.user.name, api, size = 56.dp)
                        Text("  →  ", color = Slate500)
                        PrivatePhoto(approval.pendingPhotoUrl, api, 96.dp, approval.user.name, placeholderBox)
                    }
                    Text(if (approval.user.id in mine) tr("Moje dítě") else approval.user.roleLabel, color = Slate500, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { scope.launch { approveAndReport(api, approval, message, reload) } },
                            content = approveButtonContent,
                        )
                        OutlinedButton(
                            onClick = { scope.launch { rejectAndReport(api, approval, message, reload) } },
                            content = rejectButtonContent,
                        )
                    }
                }
            }
        }

        if (led.isNotEmpty()) SectionCard(tr("Kódy tříd pro malé děti")) {
            Text(
                tr("Malé děti se přihlásí kódem třídy, ťuknou na svůj obrázek a zadají obrázkové heslo. Kód nesdílej mimo třídu."),
                color = Slate500, fontSize = 14.sp,
            )
            led.forEach { ClassCodeRow(api, it.groupId, it.groupName) }
        }

        SectionCard(tr("Hesla dětí")) {
            Text(
                tr("Dítěti, které zapomnělo heslo, můžeš nastavit nové. Nejmladší děti (6–9 let) si heslo samy měnit nemohou – nastav jim obrázkové heslo."),
                color = Slate500, fontSize = 14.sp,
            )
            if (children.isEmpty()) Text(tr("Nemáš žádné děti ke správě."), color = Slate500)
            children.forEach { child ->
                ChildPasswordRow(api, child, if (child.id in mine) tr("Moje dítě") else child.roleLabel)
            }
        }
    }
}

/** One child: a new password in a dialog and the picture password. */
@Composable
private fun ChildPasswordRow(api: ApiClient, child: PublicUser, label: String) {
    val scope = rememberCoroutineScope()
    val open = remember(child.id) { mutableStateOf(false) }
    val password = remember(child.id) { mutableStateOf("") }
    val message = remember(child.id) { mutableStateOf<UiMessage?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(child.avatar, child.name, api, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(child.name, color = Slate900, fontWeight = FontWeight.Medium)
            Text(label, color = Slate500, fontSize = 12.sp)
        }
        TextButton(onClick = { message.value = null; open.value = true }, content = setPasswordButtonContent)
    }
    if (!open.value) MessageBanner(message.value)
    PicturePasswordSetter(api, child.id, child.name)
    if (open.value) AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text(child.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(password.value, { password.value = it }, label = setPasswordFieldLabel, singleLine = true)
                MessageBanner(message.value)
            }
        },
        confirmButton = {
            Button(onClick = { scope.launch { changeChildPassword(api, child, password, message, open) } }, content = saveButtonContent)
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text(tr("Zrušit")) } },
    )
}
