/*
 * Shows the list of conversations and one open conversation, side by side when the screen is at
 * least 720dp wide and one at a time otherwise. MessagesScreen refetches the overview whenever its
 * reload counter changes. ChatThread loads the open pane and calls onChanged after a successful
 * load or send, which bumps that counter so unread counts refresh. The open pane is a ChatPane
 * value. loadChatPane turns the family conversation into an ordinary MessageThread whose user has
 * the id "family". Load errors go into one shared notice that is shown as a banner above both
 * panes.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ChatMessage
import com.p2p.detska_sit.api.MessagePerson
import com.p2p.detska_sit.api.MessageThread
import com.p2p.detska_sit.api.MessagesOverview
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.launch

/**
 * The members of this object are ready composable lambdas for the back button, the message
 * placeholder, the send icon and the report dialog.
 */
private typealias Labels = ComposableSingletonsCommunityScreens

/** The person whose conversation MessagesScreen opens next (set by FriendsScreen's "Napsat"). */
private var pendingMessagePeer: String? = null

/**
 * The value is read only when MessagesScreen first creates its pane state, so it must be set
 * before the screen enters composition. A value set while the screen is already showing waits
 * until the screen is composed anew.
 */
fun setPendingMessagePeer(id: String?) {
    pendingMessagePeer = id
}

/** The open pane: the family conversation, or the thread with one person. */
private data class ChatPane(val family: Boolean, val peerId: String)

/** Loads the open pane; the family conversation is shown as a thread whose user is the family. */
suspend fun loadChatPane(family: Boolean, api: ApiClient, peerId: String): MessageThread =
    if (family) api.familyThread().let {
        /**
         * With 3 members the user's name becomes the translation of "Rodina (3)". canWrite and the
         * messages pass through unchanged.
         */
        MessageThread(MessagePerson("family", tr("Rodina ({1})", it.members.size)), it.canWrite, it.messages)
    } else api.thread(peerId)

@Composable
fun MessagesScreen(api: ApiClient) {
    // Null until the first load finishes; ChatList shows a spinner until then.
    var overview by remember { mutableStateOf<MessagesOverview?>(null) }
    val notice = remember { mutableStateOf<UiMessage?>(null) }
    // Only a change of this counter restarts the overview load below.
    var reload by remember { mutableStateOf(0) }
    // A peer handed over by the friends screen opens at once, and only once.
    var pane by remember { mutableStateOf(pendingMessagePeer?.let { ChatPane(false, it) }.also { pendingMessagePeer = null }) }
    // True while the list shows the contacts to start a new conversation with, instead of the
    // existing conversations.
    var choosing by remember { mutableStateOf(false) }

    // A failed load keeps the previous overview and only sets the notice.
    LaunchedEffect(reload) {
        val (res, err) = runAction(null) { api.messages() }
        if (res != null) overview = res
        if (err != null) notice.value = err
    }

    // Opening a pane, or passing null to return to the list, also leaves the contact chooser and
    // clears the notice.
    val open: (ChatPane?) -> Unit = { pane = it; choosing = false; notice.value = null }
    // Two panes side by side when there is room, else the list or the open thread.
    val density = LocalDensity.current
    // Starts false, so the first frame uses the narrow layout until onSizeChanged reports the
    // width. The width is measured before the padding; for example, 1600px at density 2 is 800dp,
    // which counts as wide.
    var wide by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().onSizeChanged { wide = with(density) { it.width.toDp() } >= 720.dp }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MessageBanner(notice.value)
        // A local copy lets the null checks below smart-cast the delegated state.
        val current = pane
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // On a narrow screen an open conversation replaces the list.
            if (wide || current == null) {
                Box(if (wide) Modifier.width(320.dp) else Modifier.fillMaxWidth()) {
                    ChatList(api, overview, choosing, { choosing = it }, open)
                }
            }
            if (current != null) {
                // onChanged bumps reload, so the list's unread counts are refetched from the
                // server.
                ChatThread(api, current, notice, onBack = { open(null) }, onChanged = { reload += 1 })
            } else if (wide) {
                Text(tr("Vyber konverzaci nebo začni novou."), color = Slate500, modifier = Modifier.padding(top = 48.dp))
            }
        }
    }
}

/**
 * The header keeps its "+ Nová"/"Zpět" toggle only while messages are enabled. The body stops
 * early while the overview is loading and while choosing, so the existing conversations are hidden
 * during choosing.
 */
@Composable
private fun ChatList(
    api: ApiClient,
    overview: MessagesOverview?,
    choosing: Boolean,
    setChoosing: (Boolean) -> Unit,
    open: (ChatPane) -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Zprávy"), color = Slate900, fontWeight = FontWeight.Bold, fontSize = 24.sp, modifier = Modifier.weight(1f))
            if (overview?.enabled == true) {
                if (choosing) OutlinedButton(onClick = { setChoosing(false) }) { Text(tr("Zpět")) }
                else OutlinedButton(onClick = { setChoosing(true) }) { Text(tr("+ Nová")) }
            }
        }
        // return@Column ends only this column's content; the header row above stays visible.
        if (overview == null) {
            CircularProgressIndicator()
            return@Column
        }
        overview.rule?.let { Text(it, color = Slate500, fontSize = 13.sp) }
        if (!overview.enabled) {
            SectionCard(tr("Zprávy jsou zatím zamčené")) {
                Text(tr("Soukromé zprávy se odemykají až starším objevitelům. Zatím můžeš komunikovat se spolužáky na třídní nástěnce. Mezitím se můžeš naučit základy bezpečné komunikace v Akademii bezpečí."))
            }
        }
        if (choosing) {
            Text(tr("KOMU NAPSAT"), color = Slate500, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            if (overview.contacts.isEmpty()) Text(tr("Zatím nemáš komu psát."), color = Slate500)
            for (person in overview.contacts) {
                // The second line joins the non-empty parts of roleLabel and relation with " · ":
                // "Učitel" and "" give "Učitel". These rows show no time and no unread count.
                ChatRow(api, person, listOf(person.roleLabel, person.relation).filter { it.isNotEmpty() }.joinToString(" · "), "", 0) {
                    open(ChatPane(false, person.id))
                }
            }
            return@Column
        }
        // The person is null, so ChatRow draws the family badge and needs the title passed
        // explicitly. The empty peerId is ignored, because loadChatPane uses it only for person
        // threads.
        overview.family?.let { family ->
            ChatRow(api, null, tr("Společná konverzace rodičů a dětí"), family.last?.label ?: "", family.unread, tr("Rodina ({1})", family.members.size)) {
                open(ChatPane(true, ""))
            }
        }
        // The hint is skipped when messages are locked, because the locked card above already
        // explains that.
        if (overview.enabled && overview.conversations.isEmpty() && overview.family == null) {
            Text(tr("Zatím tu nejsou žádné zprávy. Začni tlačítkem „+ Nová“."), color = Slate500)
        }
        for (c in overview.conversations) {
            // A conversation without a last message shows a blank second line and no time.
            ChatRow(api, c.user, c.last?.content ?: "", c.last?.label ?: "", c.unread) { open(ChatPane(false, c.user.id)) }
        }
    }
}

/** One row of the list: a person (or the family, when person is null), a second line, a time and the unread count. */
@Composable
private fun ChatRow(api: ApiClient, person: MessagePerson?, line: String, time: String, unread: Int, title: String = person?.name ?: "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(tc(0xFFF8FAFC), RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (person != null) UserAvatar(person.avatar, person.name, api)
        else Box(Modifier.background(tc(0xFFFEF3C7), RoundedCornerShape(20.dp)).padding(8.dp)) { Text("👨‍👩‍👧") }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Unread conversations stand out by a heavier weight.
            Text(title, color = Slate900, fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.SemiBold)
            if (line.isNotEmpty()) Text(line, color = Slate500, fontSize = 13.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            if (time.isNotEmpty()) Text(time, color = Slate500, fontSize = 11.sp)
            if (unread > 0) Text(
                "$unread", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(Indigo600, RoundedCornerShape(10.dp)).padding(horizontal = 6.dp),
            )
        }
    }
}

/**
 * thread and text are keyed to the pane, so switching conversations drops the loaded thread and
 * the draft. sending and reportTarget are not keyed and carry over to the next pane.
 */
@Composable
private fun ChatThread(api: ApiClient, pane: ChatPane, notice: MutableState<UiMessage?>, onBack: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val thread = remember(pane) { mutableStateOf<MessageThread?>(null) }
    val text = remember(pane) { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val reportTarget = remember { mutableStateOf<ChatMessage?>(null) }

    // Reruns on each pane change. The result is stored even when it is null, so a failed load
    // keeps the spinner shown and leaves the error in the notice.
    LaunchedEffect(pane) {
        val (res, err) = runAction(null) { loadChatPane(pane.family, api, pane.peerId) }
        thread.value = res
        if (err != null) notice.value = err
        // Opening a thread reads it, so the list's unread counts change.
        if (res != null) onChanged()
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val t = thread.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = Labels.backButton)
            // The avatar is shown only for a one-person thread; the family pane shows just the
            // name.
            if (t != null && !pane.family) {
                UserAvatar(t.user.avatar, t.user.name, api)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(t?.user?.name ?: "", color = Slate900, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                if (t != null && t.user.roleLabel.isNotEmpty()) Text(t.user.roleLabel, color = Slate500, fontSize = 12.sp)
            }
        }
        if (pane.family) {
            Text(
                tr("Rodinnou konverzaci vidí jen rodiče a děti z vaší rodiny. Nevhodný obsah zachytí filtr."),
                modifier = Modifier.fillMaxWidth().background(tc(0xFFFFFBEB), RoundedCornerShape(10.dp)).padding(10.dp),
                color = tc(0xFF78350F), fontSize = 13.sp,
            )
        }
        // While the thread is null, return@Column skips the messages and the input row.
        if (t == null) {
            CircularProgressIndicator()
            return@Column
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (t.messages.isEmpty()) Text(tr("Napiš první zprávu."), color = Slate500)
            // The report action stores that message as the target, which opens the dialog below.
            for (m in t.messages) ChatBubble(m, pane.family) { reportTarget.value = m }
        }
        if (t.canWrite) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = Labels.messagePlaceholder,
                    maxLines = 4,
                )
                val label = tr("Odeslat")
                // Disabled while the draft is blank or a send is still running. The coroutine is
                // handed the sending flag, the draft, the notice, the thread state and onChanged.
                FilledIconButton(
                    onClick = {
                        scope.launch { sendAndReloadChat(sending, pane.family, api, pane.peerId, text, notice, thread, onChanged) }
                    },
                    enabled = text.value.isNotBlank() && !sending.value,
                    modifier = Modifier.semantics { contentDescription = label },
                    content = Labels.sendIcon,
                )
            }
        } else {
            Text(tr("Tomuto člověku už nemůžeš psát."), color = Slate500)
        }
    }

    // The dialog is shown for as long as a target is set. Dismissing or cancelling it clears the
    // target. Confirming runs reportChatMessage with the target state.
    reportTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { reportTarget.value = null },
            title = Labels.reportTitle,
            text = Labels.reportText,
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { reportChatMessage(pane.family, api, target, notice, reportTarget) } },
                    content = Labels.reportButton,
                )
            },
            dismissButton = { TextButton(onClick = { reportTarget.value = null }, content = Labels.cancelButton) },
        )
    }
}

@Composable
private fun ChatBubble(m: ChatMessage, family: Boolean, onReport: () -> Unit) {
    // The user's own messages align to the right and the others to the left.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // In the family conversation several people write, so theirs carry the name.
        if (family && !m.mine) m.sender?.let { Text(it.name, color = Slate500, fontSize = 12.sp) }
        Column(
            Modifier.widthIn(max = 480.dp)
                .background(if (m.mine) tc(0xFFE0E7FF) else tc(0xFFF1F5F9), RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A removed message shows the moderator note instead of its text and shared post.
            if (m.removed) {
                Text(tr("Zpráva byla odstraněna moderátorem."), color = Slate500, fontStyle = FontStyle.Italic)
            } else {
                // Empty text is skipped, so a message that only shares a post shows just the post
                // card.
                m.content?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Slate900) }
                m.sharedPost?.let { post ->
                    Column(Modifier.fillMaxWidth().background(tc(0xFFFFFFFF), RoundedCornerShape(8.dp)).padding(8.dp)) {
                        // An unavailable shared post shows a note in place of its author, group
                        // and content.
                        if (post.available) {
                            Text(tr("Sdílený příspěvek: {1} · {2}", post.author, post.group), color = Slate500, fontSize = 12.sp)
                            Text(post.content, color = Slate900, fontSize = 14.sp)
                        } else Text(tr("Tento příspěvek pro tebe není dostupný."), color = Slate500, fontSize = 13.sp)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.label, color = Slate500, fontSize = 11.sp)
            // Only the user's own messages and removed messages cannot be reported.
            if (!m.mine && !m.removed) {
                Text(tr("  🚩 Nahlásit"), color = Rose600, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onReport))
            }
        }
    }
}
