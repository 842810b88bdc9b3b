/*
 * Lets the user manage the phrases the message filter watches: blocked phrases, exceptions the
 * filter should ignore, approvals of other users' proposals, and the built-in list. One
 * TermsOverview loaded from the API drives everything shown; its isAdmin and canApprove flags
 * choose which buttons and texts appear. Every change goes through the API, and on success it
 * increments reload, which restarts the LaunchedEffect so the overview is fetched again. The
 * selected field holds the term whose confirmation dialog is open, and every removal or request
 * from the lists goes through that dialog.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BlockedTerm
import com.p2p.detska_sit.api.TermsOverview
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.launch

@Composable
fun TermsScreen(api: ApiClient) {
    // Coroutine scope for button-triggered API calls; it belongs to this composition, so its work
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and while it is null the body shows only the
    // banner and a spinner.
    var overview by remember { mutableStateOf<TermsOverview?>(null) }
    var message by remember { mutableStateOf<UiMessage?>(null) }
    // Only its changes matter, not its value: each increment (for example 0 → 1 after a successful
    // add) changes the LaunchedEffect key and refetches the overview.
    var reload by remember { mutableStateOf(0) }

    var newPhrase by remember { mutableStateOf("") }
    // Sent with every add, including exceptions, and the category chips do not reset it, so it
    // keeps the last category picked.
    var newCategory by remember { mutableStateOf("vulgar") }
    // true = přidává se výjimka (nehlídané slovo), false = zakázaný výraz.
    var asException by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var showBuiltin by remember { mutableStateOf(false) }
    // Výraz, na kterém je otevřené okno "odebrat?" (zakázaný i výjimka).
    var selected by remember { mutableStateOf<BlockedTerm?>(null) }

    // Runs on first composition and again whenever reload changes; a fetch still running when the
    // key changes is cancelled and started over.
    LaunchedEffect(reload) {
        // No success text is passed, because a plain load needs no confirmation.
        val (loaded, error) = runAction(null) { fetchTermsOverview(api) }
        if (loaded != null) overview = loaded
        // Each part of the result is applied separately, so a failed reload leaves the previous
        // overview on screen with the error banner above it.
        if (error != null) message = error
    }

    /** Spustí akci, ukáže výsledek a po úspěchu znovu načte seznam. */
    fun act(success: String, action: suspend () -> Any) {
        // The message is always overwritten with the second value, so a null there clears any
        // older banner; only a non-null result triggers a refetch.
        scope.launch {
            val (result, error) = runAction(success) { action() }
            message = error
            if (result != null) reload++
        }
    }

    /** Jako [act], ale vrácený řetězec se ukáže jako běžná zpráva (žádosti). */
    fun actWithReply(success: String, action: suspend () -> String?) {
        scope.launch {
            // A null reply is replaced by the success text, so a completed call always yields a
            // string; for example, a removal whose reply is null shows the "was removed" text
            // passed in by the caller.
            val (reply, error) = runAction(null) { action() ?: success }
            message = if (reply != null) UiMessage(reply) else error
            if (reply != null) reload++
        }
    }

    // The dialog exists only while selected is non-null; dismissing, cancelling and confirming all
    // set it back to null.
    selected?.let { t ->
        val isBlock = t.kind == "BLOCK"
        AlertDialog(
            onDismissRequest = { selected = null },
            title = {
                Text(
                    when {
                        // The same three-way choice is repeated in the title, the text and the
                        // confirm button, so changing one branch means changing all three.
                        !isBlock -> tr("Odebrat výraz?")
                        overview?.isAdmin == true -> tr("Odebrat výraz?")
                        else -> tr("Požádat o vypnutí?")
                    },
                )
            },
            text = {
                Text(
                    when {
                        !isBlock -> tr("Opravdu odebrat „{1}“ ze seznamu?", t.phrase)
                        overview?.isAdmin == true -> tr("Opravdu odebrat „{1}“ ze seznamu?", t.phrase)
                        else -> tr("Výrazy vypíná administrátor. Poslat mu žádost o vypnutí „{1}“?", t.phrase)
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    actWithReply(tr("„{1}“ byl odebrán.", t.phrase)) {
                        // Removal and a request to disable use the same call; the banner shows the
                        // server's reply if there is one, otherwise the removal text.
                        deleteBlockedTerm(api, t)
                    }
                }) {
                    Text(
                        when {
                            !isBlock -> tr("Odebrat")
                            overview?.isAdmin == true -> tr("Odebrat")
                            else -> tr("Poslat žádost")
                        },
                        color = Rose600,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text(tr("Zrušit")) }
            },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tr("Nevhodná slova a fráze"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        Text(
            tr("Filtr hlídá zprávy, příspěvky a profily. Pozná i jiné pády a tvary slova (debil → debile, debilové), slova bez diakritiky, ") +
                tr("s opakovanými písmeny nebo zapsaná čísly (d3b1l). Seznam vidí jen dospělí."),
            color = Slate500,
        )

        // A local copy allows a smart cast to non-null, which the delegated overview property does
        // not.
        val state = overview
        if (state == null) {
            MessageBanner(message)
            CircularProgressIndicator()
            // Leaves only the Column lambda, so none of the sections below are composed until the
            // overview arrives.
            return@Column
        }

        // ---- Přidání výrazu. ----
        SectionCard(tr("➕ Přidat")) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = !asException,
                    onClick = { asException = false },
                    label = { Text(tr("Zakázaný výraz")) },
                )
                FilterChip(
                    selected = asException,
                    onClick = { asException = true },
                    label = { Text(tr("Výjimka (nehlídat)")) },
                )
            }
            OutlinedTextField(
                value = newPhrase,
                onValueChange = { newPhrase = it.take(60) },
                label = {
                    Text(
                        if (asException) tr("Slovo, které filtr nemá hlídat (např. šprtat se)")
                        else tr("Slovo nebo fráze, stačí v 1. pádě"),
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The category chips are hidden for exceptions, but newCategory keeps its value and is
            // still sent.
            if (!asException) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip is selected when its id equals newCategory; the chips come from the
                    // server's category list.
                    state.categories.forEach { c ->
                        FilterChip(
                            selected = newCategory == c.id,
                            onClick = { newCategory = c.id },
                            label = { Text(c.label) },
                        )
                    }
                }
            }
            Button(
                onClick = {
                    scope.launch {
                        val (reply, error) = runAction(null) {
                            // The phrase is trimmed before sending; because the button requires a
                            // non-blank phrase, the trimmed phrase is never empty.
                            api.addTerm(newPhrase.trim(), newCategory, asException)
                        }
                        message = if (reply != null) UiMessage(reply) else error
                        // Only after success is the field cleared and the list reloaded; after a
                        // failure the typed phrase stays so it can be retried. Unlike
                        // actWithReply, no fallback text is used.
                        if (reply != null) {
                            newPhrase = ""
                            reload++
                        }
                    }
                },
                enabled = newPhrase.isNotBlank(),
            ) { Text(tr("Přidat")) }
            Text(
                buildString {
                    if (asException) append(tr("Výjimka se hodí, když filtr zachytí nevinné slovo (např. „šprtat se“ kvůli „šprt“). "))
                    append(
                        when {
                            // Order matters: exceptions are checked first, so a user who can
                            // approve but is not an admin still sees that an exception needs admin
                            // approval.
                            asException && state.isAdmin -> tr("Platí hned. ")
                            asException -> tr("Výjimku schválí administrátor. ")
                            state.canApprove -> tr("Platí hned. ")
                            else -> tr("Tvůj návrh schválí učitel, správce školy nebo administrátor. ")
                        },
                    )
                    append(tr("Před přidáním se kontroluje, jestli už výraz (i v jiném tvaru) v seznamu není. "))
                    // Lists the labels of categories whose blocks flag is true, joined by commas;
                    // if no category blocks, an empty string is inserted.
                    append(
                        tr(
                            "Zprávy s výrazy z kategorií {1} se neodešlou; ",
                            state.categories.filter { it.blocks }.joinToString(", ") { it.label },
                        ),
                    )
                    append(tr("u ostatních se zpráva doručí a upozorní se moderátor."))
                },
                fontSize = 12.sp,
                color = Slate500,
            )
        }

        // Once the overview has loaded, results of every action appear here, below the add card.
        MessageBanner(message)

        // ---- Návrhy ke schválení. ----
        if (state.canApprove) {
            // The title shows how many items are pending and uses different wording for admins.
            SectionCard(
                (if (state.isAdmin) tr("⏳ Návrhy a žádosti ke schválení")
                else tr("⏳ Návrhy rodičů ke schválení")) + " (${state.pending.size})",
            ) {
                if (state.pending.isEmpty()) {
                    Text(tr("Žádné návrhy nečekají."), fontSize = 14.sp, color = Slate500)
                }
                // Approving calls allowBlockedTerm and rejecting calls blockBlockedTerm; both go
                // through act, so the pending list refreshes after either one succeeds.
                state.pending.forEach { t ->
                    TermRow(t, tr("Navrhl(a): {1}", t.addedBy))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(
                            colors = ButtonDefaults.buttonColors(
                                containerColor = tc(0xFF059669),
                            ),
                            onClick = {
                                act(tr("„{1}“ je schválený.", t.phrase)) {
                                    allowBlockedTerm(api, t)
                                }
                            },
                        ) { Text(tr("Schválit")) }
                        OutlinedButton(onClick = {
                            act(tr("„{1}“ byl zamítnut.", t.phrase)) {
                                blockBlockedTerm(api, t)
                            }
                        }) { Text(tr("Zamítnout")) }
                    }
                    HorizontalDivider(color = Slate200)
                }
            }
        }

        // ---- Moje návrhy. ----
        if (state.mine.isNotEmpty()) {
            SectionCard(tr("Moje návrhy")) {
                state.mine.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Any status other than "PENDING" is shown as not approved, with the
                            // reviewer's name added in parentheses when it is known.
                            TermRow(
                                t,
                                when (t.status) {
                                    "PENDING" -> tr("Čeká na schválení")
                                    else -> tr("Neschváleno") + (t.reviewedBy?.let { " ($it)" } ?: "")
                                },
                            )
                        }
                        // Removing one of your own proposals opens the same confirmation dialog as
                        // the other lists.
                        TextButton(onClick = { selected = t }) { Text(tr("Odebrat")) }
                    }
                }
            }
        }

        // ---- Schválené výrazy. ----
        SectionCard(tr("🛡️ Platné výrazy ({1})", state.approved.size)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text(tr("Hledat")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The search ignores case and surrounding spaces and matches substrings: the query "
            // DEB" matches "debil", and an empty query keeps every approved term.
            val q = search.trim().lowercase()
            val matches = state.approved.filter { q.isEmpty() || it.phrase.lowercase().contains(q) }
            // The empty text depends on the query: one message for no matches, another when
            // nothing has been approved yet.
            if (matches.isEmpty()) {
                Text(
                    if (q.isNotEmpty()) tr("Nic nenalezeno.")
                    else tr("Zatím žádné přidané výrazy – platí základní seznam."),
                    fontSize = 14.sp,
                    color = Slate500,
                )
            }
            matches.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        var who = tr("Přidal(a): {1}", t.addedBy)
                        // The reviewer is added only when present and different from the author;
                        // if both are the same person, only the author line is shown.
                        t.reviewedBy?.takeIf { it != t.addedBy }?.let { who += tr(" · schválil(a): {1}", it) }
                        TermRow(t, who)
                    }
                    // While a request is pending, the note replaces the button, so the same term
                    // cannot be requested again from here.
                    if (t.requested) {
                        Text(tr("žádost u administrátora"), fontSize = 12.sp, color = tc(0xFFB45309))
                    } else {
                        TextButton(onClick = { selected = t }) {
                            Text(
                                if (state.isAdmin) tr("Odebrat") else tr("Požádat o vypnutí"),
                                color = Rose600,
                            )
                        }
                    }
                }
            }
        }

        // ---- Výjimky: slova, která filtr NEMÁ hlídat. ----
        SectionCard(tr("✅ Výjimky – filtr je nehlídá ({1})", state.exceptions.size)) {
            if (state.exceptions.isEmpty()) {
                Text(tr("Zatím žádné výjimky."), fontSize = 14.sp, color = Slate500)
            }
            state.exceptions.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { TermRow(t, tr("Přidal(a): {1}", t.addedBy)) }
                    // Only users who can approve get a remove button for exceptions; others see
                    // the list read-only.
                    if (state.canApprove) {
                        TextButton(onClick = { selected = t }) { Text(tr("Odebrat")) }
                    }
                }
            }
        }

        // ---- Zabudovaný seznam – k nahlédnutí / rychlá správa. ----
        SectionCard(tr("Základní seznam")) {
            Text(
                if (state.isAdmin) tr("Klepnutím výraz vypneš nebo znovu zapneš.")
                else tr("Klepnutím pošleš administrátorovi žádost o vypnutí výrazu."),
                fontSize = 12.sp,
                color = Slate500,
            )
            // Only switches the local view; the built-in terms are already part of the loaded
            // overview.
            TextButton(onClick = { showBuiltin = !showBuiltin }) {
                Text(if (showBuiltin) tr("Skrýt") else tr("Zobrazit {1} výrazů", state.builtIn.size))
            }
            if (showBuiltin) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip is clickable only when it has no pending request and is either
                    // enabled or the user can approve. For example, a disabled term stays inert
                    // for a parent but can be switched back on by an approver.
                    state.builtIn.forEach { t ->
                        var chipModifier = Modifier.background(
                            tc(if (t.disabled) 0xFFFFFFFF else 0xFFF1F5F9),
                            RoundedCornerShape(50),
                        )
                        // Vyřízené žádosti a (pro neschvalující) vypnuté výrazy nejdou klepnout.
                        if (!t.requested && (!t.disabled || state.canApprove)) {
                            chipModifier = chipModifier.clickable {
                                // The success text follows the chip's current state, and a reply
                                // from setBuiltInTermAction replaces it.
                                actWithReply(
                                    if (t.disabled) tr("„{1}“ je znovu zapnutý.", t.phrase)
                                    else tr("„{1}“ je vypnutý.", t.phrase),
                                ) { setBuiltInTermAction(api, t) }
                            }
                        }
                        Text(
                            t.phrase + when {
                                // The disabled suffix takes precedence over the request suffix
                                // when both flags are set.
                                t.disabled -> " (vypnuto)"; t.requested -> tr(" (žádost)"); else -> ""
                            },
                            modifier = chipModifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            color = tc(if (t.disabled) 0xFF94A3B8 else 0xFF334155),
                            textDecoration = if (t.disabled) TextDecoration.LineThrough else null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a term's phrase with its category badge on one line and the caller's detail text on the
 * line below.
 */
@Composable
private fun TermRow(term: BlockedTerm, detail: String) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                term.phrase,
                fontWeight = FontWeight.Medium,
                color = Slate900,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                term.categoryLabel,
                fontSize = 11.sp,
                color = tc(0xFF475569),
                modifier = Modifier
                    .background(tc(0xFFF1F5F9), RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Text(detail, fontSize = 12.sp, color = Slate500)
    }
}
