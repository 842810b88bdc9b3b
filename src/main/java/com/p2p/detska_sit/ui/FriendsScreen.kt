/*
 * Shows the friends screen for either a parent or a child account, chosen by the kind field of the
 * loaded FriendsData. FriendsScreen fetches that data with api.friends() in an effect keyed on a
 * reload counter, and successful changes bump the counter so the lists are fetched again.
 * Approving, declining and ending go through decide, which both sub-screens receive as a callback;
 * ending a friendship first opens a confirmation dialog that FriendsScreen owns and that the
 * sub-screens fill through their askEnd callback. ChildFriends keeps its own state for entering
 * and looking up a friend code and for renewing its own code, and it reports messages and reloads
 * back through callbacks.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.FriendItem
import com.p2p.detska_sit.api.FriendPreview
import com.p2p.detska_sit.api.FriendsData
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.launch

@Composable
fun FriendsScreen(api: ApiClient, onWrite: (String) -> Unit) {
    // Coroutines launched from this scope by act are cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, which shows a spinner. A failed reload keeps the
    // older data because only a non-null result overwrites it.
    var data by remember { mutableStateOf<FriendsData?>(null) }
    var message by remember { mutableStateOf<UiMessage?>(null) }
    // The counter's value means nothing; only its changes matter, because it is the key of the
    // effect below.
    var reload by remember { mutableStateOf(0) }
    // Holds the item to end together with the confirmation text already built by the caller; a
    // non-null value shows the dialog at the bottom.
    var askEnd by remember { mutableStateOf<Pair<FriendItem, String>?>(null) }

    // Runs on first composition and again whenever reload changes; a key change while a load is
    // running cancels the older load.
    LaunchedEffect(reload) {
        val (res, err) = runAction(null) { api.friends() }
        if (res != null) data = res
        // A failed load sets the banner, but a successful one leaves any earlier message in place.
        if (err != null) message = err
    }

    /** Spustí akci; hlášku z runAction vždy zobrazí, po úspěchu obnoví data. */
    fun act(ok: String, block: suspend () -> Unit) = scope.launch {
        val (res, err) = runAction(ok) { block() }
        message = err
        // Only a successful action bumps reload, which restarts the effect above and refetches the
        // lists.
        if (res != null) reload += 1
    }

    // Picks the success text from the action: "approve" and "end" have their own, and any other
    // action, here always "decline", gets the request-cancelled text. For example decide(item,
    // "decline") calls api.decideFriendship(item.id, "decline") and reloads on success.
    fun decide(item: FriendItem, action: String) = act(
        when (action) {
            "approve" -> tr("Hotovo, souhlas je uložený.")
            "end" -> tr("Přátelství je zrušené.")
            else -> tr("Žádost je zrušená.")
        }
    ) { api.decideFriendship(item.id, action) }

    // False while data is still null, so the heading and intro show the child's wording until the
    // first load finishes.
    val isParent = data?.kind == "parent"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = if (isParent) tr("Kamarádi dětí") else tr("Kamarádi"),
            color = Slate900,
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp
        )
        Text(
            text = if (isParent)
                tr("Děti od 10 let si můžou přidat kamarády i z jiných škol. Přátelství platí, až ho schválíte vy i rodič druhého dítěte. Zrušit ho můžete kdykoli.")
            else
                tr("Kamaráda z jiné školy přidáš jen podle jeho kódu. Psát si můžete, až to schválí rodiče vás obou."),
            modifier = Modifier.fillMaxWidth()
                .background(tc(0xFFECFDF5), RoundedCornerShape(12.dp))
                .padding(12.dp),
            color = tc(0xFF065F46)
        )
        MessageBanner(message)

        // The local copy shadows the delegated property so the null check in the first branch
        // smart-casts data for the later branches.
        val data = data
        when {
            data == null -> CircularProgressIndicator()
            // Only the child view gets the api, onWrite and message and reload setters, because it
            // makes its own calls besides decide.
            isParent -> ParentFriends(
                data,
                decide = ::decide,
                askEnd = { item, text -> askEnd = item to text }
            )
            else -> ChildFriends(
                api, data, onWrite,
                decide = ::decide,
                setMessage = { message = it },
                reload = { reload += 1 },
                askEnd = { item, text -> askEnd = item to text }
            )
        }
    }

    // Drawn outside the scrolling Column. The confirm button clears askEnd before calling decide,
    // so the dialog closes at once while the "end" request runs; dismissing only clears the state.
    askEnd?.let { (item, text) ->
        AlertDialog(
            onDismissRequest = { askEnd = null },
            confirmButton = {
                TextButton(onClick = {
                    askEnd = null
                    decide(item, "end")
                }) { Text(tr("Zrušit přátelství")) }
            },
            dismissButton = { TextButton(onClick = { askEnd = null }) { Text(tr("Zavřít")) } },
            text = { Text(text) }
        )
    }
}

/**
 * Lays out the child's sections top to bottom: incoming requests, current friends, adding a friend
 * by code, pending requests and the child's own code. It returns early when friendships are not
 * allowed for the account.
 */
@Composable
private fun ChildFriends(
    api: ApiClient,
    data: FriendsData,
    onWrite: (String) -> Unit,
    decide: (FriendItem, String) -> Unit,
    setMessage: (UiMessage?) -> Unit,
    reload: () -> Unit,
    askEnd: (FriendItem, String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<FriendPreview?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // When friendships are off, this card is the only thing drawn.
    if (!data.allowed) {
        SectionCard(tr("Kamarádi")) {
            Text(tr("Přátelství není u vašeho účtu zapnuté. Nastavuje to škola, obvykle na žádost rodiče."))
        }
        return
    }

    // Without a linked parent a warning is shown but the other sections still render; only the
    // request button in the preview is disabled.
    if (!data.hasParent) {
        Text(
            text = tr("Tvůj účet zatím nemá propojeného rodiče, a tak kamarády přidávat nejde. Požádej o propojení školu."),
            modifier = Modifier.fillMaxWidth()
                .background(tc(0xFFFFFBEB), RoundedCornerShape(10.dp))
                .padding(12.dp),
            color = tc(0xFF78350F)
        )
    }

    if (data.incoming.isNotEmpty()) {
        SectionCard(tr("Chtějí být tvými kamarády")) {
            for (it in data.incoming) {
                FriendRow(it) {
                    Button(onClick = { decide(it, "approve") }) { Text(tr("Přijmout")) }
                    OutlinedButton(onClick = { decide(it, "decline") }) { Text(tr("Odmítnout")) }
                }
            }
            Text(
                text = tr("Jeho rodič už souhlasil. Když žádost přijmeš, musí ji ještě schválit tvůj rodič."),
                color = Slate500, fontSize = 12.sp
            )
        }
    }

    SectionCard(tr("Moji kamarádi")) {
        if (data.friends.isEmpty()) Text(tr("Zatím tu nikoho nemáš."), color = Slate500)
        for (it in data.friends) {
            FriendRow(it) {
                Button(onClick = { onWrite(it.friend.id) }) { Text(tr("Napsat")) }
                // Ending does not call decide directly; it fills the confirmation dialog owned by
                // FriendsScreen with the friend's name.
                TextButton(onClick = {
                    askEnd(it, tr("Opravdu zrušit přátelství s {1}? Už si nebudete moct psát.", it.friend.name))
                }) { Text(tr("Zrušit přátelství")) }
            }
        }
    }

    SectionCard(tr("Přidat kamaráda")) {
        Text(
            text = tr("Napiš kód, který ti kamarád řekl. Kódy si říkejte jen osobně s lidmi, které znáte."),
            color = Slate500, fontSize = 13.sp
        )
        // Editing uppercases the input, keeps only the first 13 characters and drops any preview,
        // so a request is only sent for the exact code that was looked up. Typing "ab12cd" stores
        // "AB12CD".
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase().take(13); preview = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Kód kamaráda")) },
            placeholder = { Text("DST-4Q7H-8P2M") },
            textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters
            ),
            singleLine = true
        )
        // Counts only letters and digits, so separators don't help reach 8. "DST-4Q7H" has 7 and
        // stays disabled; "DST-4Q7H-8" has 8 and enables the button. The 13-character cap fits
        // "DST-4Q7H-8P2M" exactly.
        Button(
            enabled = code.count { it.isLetterOrDigit() } >= 8,
            onClick = {
                setMessage(null)
                scope.launch {
                    // Snapshot of the code taken before the request so the check after it can tell
                    // whether the field was edited during the lookup.
                    val looked = code
                    val (res, err) = runAction(null) { api.lookupFriend(looked) }
                    // This is assigned even when the lookup fails, so a failed search also hides
                    // the card from an earlier one. It is skipped if the code changed meanwhile.
                    if (code == looked) preview = res
                    // The banner is only set on error, so a successful lookup leaves it cleared.
                    if (err != null) setMessage(err)
                }
            }
        ) { Text(tr("Najít kamaráda")) }

        preview?.let { p ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(tc(0xFFEEF2FF), RoundedCornerShape(10.dp))
                    .padding(12.dp)
            ) {
                Text(p.name, color = Slate900, fontWeight = FontWeight.SemiBold)
                if (p.school.isNotEmpty()) Text(p.school, color = Slate500, fontSize = 13.sp)
                // "ACTIVE" and "WAITING" show a status line instead of the button; any other value
                // offers the request.
                when (p.already) {
                    "ACTIVE" -> Text(tr("Už jste kamarádi."), color = Slate500)
                    "WAITING" -> Text(tr("Žádost už čeká na schválení."), color = Slate500)
                    else -> {
                        Button(
                            enabled = data.hasParent,
                            onClick = {
                                scope.launch {
                                    // Sends the field's current code rather than anything from the
                                    // preview; while the card is visible that is the code it was
                                    // looked up with.
                                    val (res, err) = runAction(null) { api.requestFriend(code) }
                                    // Replaces the banner with whatever runAction returned as its
                                    // second value, including null.
                                    setMessage(err)
                                    if (res != null) {
                                        // On success the form is emptied and reload refetches the
                                        // lists.
                                        preview = null; code = ""
                                        reload()
                                    }
                                }
                            }
                        ) { Text(tr("Požádat o přátelství")) }
                    }
                }
            }
        }
    }

    if (data.waiting.isNotEmpty()) {
        SectionCard(tr("Čeká na schválení")) {
            for (it in data.waiting) {
                FriendRow(it) {
                    // The step checks come before outgoing, so "REQUESTER_PARENT" and "ADDRESSEE"
                    // win regardless of direction. Only for other steps does outgoing decide
                    // between the friend's parent and the child's own parent.
                    val label = when {
                        it.step == "REQUESTER_PARENT" -> tr("Čeká na souhlas tvého rodiče")
                        it.step == "ADDRESSEE" -> tr("Čeká, až žádost přijme {1}", it.friend.name)
                        it.outgoing -> tr("Čeká na souhlas rodiče kamaráda")
                        else -> tr("Čeká na souhlas tvého rodiče")
                    }
                    Text(label, modifier = Modifier.weight(1f), color = Slate500, fontSize = 13.sp)
                    // Cancelling a pending request sends "decline", which decide reports with the
                    // request-cancelled text.
                    TextButton(onClick = { decide(it, "decline") }) { Text(tr("Zrušit")) }
                }
            }
        }
    }

    SectionCard(tr("Můj kód kamaráda")) {
        // A null code shows as empty text.
        Text(
            text = data.code ?: "",
            color = Slate900, fontWeight = FontWeight.Bold, fontSize = 30.sp,
            fontFamily = FontFamily.Monospace
        )
        Text(
            text = tr("Řekni ho jen kamarádovi, kterého znáš osobně. Když ho dostal někdo, komu ho dát nechceš, vytvoř si nový."),
            color = Slate500, fontSize = 13.sp
        )
        OutlinedButton(onClick = { confirmReset = true }) { Text(tr("Vytvořit nový kód")) }
    }

    // The flag is cleared before the renewal starts, so the dialog closes immediately; on success
    // reload fetches data that carries the new code.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    scope.launch {
                        val (res, err) = runAction(null) { api.renewFriendCode() }
                        setMessage(err)
                        if (res != null) reload()
                    }
                }) { Text(tr("Vytvořit nový")) }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(tr("Zrušit")) } },
            text = {
                Text(tr("Starý kód přestane platit — kamarádi, které už máš, zůstanou."))
            }
        )
    }
}

/**
 * Shows the requests waiting for this parent's consent, then one card per child with that child's
 * friends and pending requests; it returns early when no child is linked.
 */
@Composable
private fun ParentFriends(
    data: FriendsData,
    decide: (FriendItem, String) -> Unit,
    askEnd: (FriendItem, String) -> Unit
) {
    if (data.children.isEmpty()) {
        SectionCard(tr("Kamarádi dětí")) {
            Text(tr("K vašemu účtu není připojené žádné dítě."))
        }
        return
    }

    SectionCard(tr("Čeká na váš souhlas")) {
        if (data.approvals.isEmpty()) Text(tr("Teď nic nečeká na váš souhlas."), color = Slate500)
        for (it in data.approvals) {
            // An item without a child gets an empty name in the texts below.
            val childName = it.child?.name ?: ""
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(tc(0xFFFFFBEB), RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // An outgoing request names the parent's child first; an incoming one names the
                // other child first and says this child already accepted.
                Text(
                    text = if (it.outgoing) tr("{1} chce přidat kamaráda: {2}.", childName, it.friend.name)
                    else tr("Žádost o přátelství od {1} pro {2} – dítě ji už přijalo.", it.friend.name, childName),
                    color = Slate900
                )
                if (it.friend.school.isNotEmpty())
                    Text(tr("Škola") + ": " + it.friend.school, color = Slate500, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { decide(it, "approve") }) { Text(tr("Souhlasím")) }
                    OutlinedButton(onClick = { decide(it, "decline") }) { Text(tr("Nesouhlasím")) }
                }
            }
        }
        Text(
            tr("Dokud nesouhlasíte, děti si nemůžou psát. Druhé dítě vidí jen jméno a školu vašeho dítěte."),
            color = Slate500, fontSize = 12.sp
        )
    }

    // Friends and pending items are matched to a child by id; an item whose child is null or
    // matches no listed child appears in no card. Each filter scans the whole list once per child.
    for (child in data.children) {
        val cf = data.friends.filter { it.child?.id == child.id }
        val cw = data.waiting.filter { it.child?.id == child.id }
        SectionCard(tr("Kamarádi: {1}", child.name)) {
            if (cf.isEmpty()) Text(tr("Zatím žádní kamarádi z jiných škol."), color = Slate500)
            for (it in cf) {
                FriendRow(it) {
                    TextButton(onClick = {
                        askEnd(it, tr("Zrušit přátelství {1} s {2}? Už si nebudou moct psát.", child.name, it.friend.name))
                    }) { Text(tr("Zrušit přátelství")) }
                }
            }
            if (cw.isNotEmpty()) {
                Text(tr("Čeká na schválení"), color = Slate500, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                for (it in cw) {
                    FriendRow(it) {
                        // "ADDRESSEE" with outgoing waits on the other child, "ADDRESSEE" without
                        // it waits on this parent's child, and any other step waits on the other
                        // child's parent.
                        val label = when {
                            it.step == "ADDRESSEE" && it.outgoing -> tr("Čeká, až žádost přijme {1}", it.friend.name)
                            it.step == "ADDRESSEE" -> tr("Čeká, až se rozhodne {1}", child.name)
                            else -> tr("Čeká na souhlas rodiče kamaráda")
                        }
                        Text(label, modifier = Modifier.weight(1f), color = Slate500, fontSize = 13.sp)
                        TextButton(onClick = { decide(it, "decline") }) { Text(tr("Zrušit")) }
                    }
                }
            }
        }
    }
}

/**
 * Draws the friend's name, the school only when it is not empty, and the caller's buttons in a
 * row; the RowScope receiver lets callers use weight, as the pending labels do to push the cancel
 * button to the end.
 */
@Composable
private fun FriendRow(item: FriendItem, actions: @Composable RowScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(tc(0xFFF8FAFC), RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        Text(item.friend.name, color = Slate900, fontWeight = FontWeight.SemiBold)
        if (item.friend.school.isNotEmpty())
            Text(item.friend.school, color = Slate500, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            actions()
        }
    }
}
