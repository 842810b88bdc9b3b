package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BellData
import com.p2p.detska_sit.api.BellItem
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

/** Reloads the bell; a failed request keeps what it shows. */
internal suspend fun notificationBellLoad(api: ApiClient, bell: MutableState<BellData>) {
    runCatching { api.notifications() }.onSuccess { bell.value = it }
}

/** The text of an item by its type, with the actor (and the group or title) filled in. */
internal fun bellText(item: BellItem): String = when (item.type) {
    "family" -> tr("{1} píše do rodinné konverzace", item.actor)
    "message" -> tr("{1} ti píše", item.actor)
    "post" -> tr("{1} přidává příspěvek do skupiny {2}", item.actor, item.context)
    "comment" -> tr("{1} komentuje tvůj příspěvek", item.actor)
    "announcement" -> tr("Nové oznámení: {1}", item.context)
    "reminder" -> tr("⏰ Upomínka z poznámek")
    "note" -> tr("{1} s tebou sdílí poznámku", item.actor)
    "share" -> tr("{1} ti posílá příspěvek", item.actor)
    "friend_request" -> tr("{1} chce být tvůj kamarád", item.actor)
    "friend_approval" -> tr("{1} chce nového kamaráda – potřebuje váš souhlas", item.actor)
    "friend" -> tr("S {1} jste teď kamarádi", item.actor)
    else -> item.label
}

/** The bell in the header: the unread count, and the list that marks items read and opens their target. */
@Composable
fun NotificationBell(api: ApiClient, onNavigate: (String) -> Unit) {
    val bell = remember { mutableStateOf(BellData()) }
    val open = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { notificationBellLoad(api, bell) }
    Box {
        Box(
            Modifier.size(40.dp).clickable { open.value = true; scope.launch { notificationBellLoad(api, bell) } }
                .semantics { contentDescription = tr("Upozornění") },
            contentAlignment = Alignment.Center,
        ) {
            Text("🔔", fontSize = 20.sp)
            if (bell.value.unread > 0) {
                Text(
                    bell.value.unread.toString(), color = tc(0xFFFFFFFF), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).background(Rose600, CircleShape).padding(horizontal = 5.dp),
                )
            }
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            Column(Modifier.widthIn(max = 360.dp).padding(horizontal = 12.dp)) {
                if (bell.value.quiet) Text(tr("Klidový víkend – upozornění počkají do pondělí."), color = Slate500, fontSize = 13.sp)
                if (bell.value.items.isEmpty()) Text(tr("Žádná upozornění."), color = Slate500, modifier = Modifier.padding(vertical = 8.dp))
                else TextButton(onClick = { scope.launch { notificationBellMarkAllRead(api, bell) } }, content = ComposableSingletons.markAllRead)
                bell.value.items.forEach { item ->
                    HorizontalDivider(color = Slate200)
                    Column(
                        Modifier.clickable {
                            open.value = false
                            scope.launch { notificationBellMarkOneRead(item, api, bell) }
                            item.link?.let(onNavigate)
                        }.padding(vertical = 8.dp),
                    ) {
                        Text(bellText(item), color = Slate900, fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold)
                        if (item.body.isNotBlank()) Text(item.body, color = Slate500, fontSize = 13.sp, maxLines = 2)
                    }
                }
                TextButton(onClick = { open.value = false }, content = ComposableSingletons.hide)
            }
        }
    }
}
