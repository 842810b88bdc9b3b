/*
 * Builds the Compose screens for the parent's children, school contacts, system info, help, and
 * sections that exist only on the web. Each data screen wraps its body in ScreenColumn and passes
 * a suspending fetch to Loaded. Loaded runs that fetch once through runAction and shows an error
 * banner, a spinner or the content, depending on which of its two states is set. HelpScreen loads
 * the help lines itself and gives HelpScreenContent a key lookup, so texts from the server replace
 * the translated defaults. HelpContactsSection fetches its own contacts, appears on both the
 * school contact and help pages, and emits nothing while its list is empty.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiConfig
import com.p2p.detska_sit.api.GROUP_TYPE_LABELS
import com.p2p.detska_sit.api.HelpLines
import com.p2p.detska_sit.api.HelpSchool
import com.p2p.detska_sit.i18n.tr

/**
 * Titled, vertically scrolling column shared by every screen here; callers supply only the content
 * that goes below the title.
 */
@Composable
private fun ScreenColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it sits inside the scrolled area and the 16dp
    // inset scrolls with the content rather than staying fixed at the edges.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title is the column's first child, so spacedBy also puts 16dp between the title and
        // the first piece of content.
        Text(title, color = Slate900, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** Runs [load] once and shows an error banner, a spinner while loading, then [content]
 *  with the loaded value. */
@Composable
private fun <T> Loaded(load: suspend () -> T, content: @Composable (T) -> Unit) {
    // Both states are remembered at this call site, so they survive recomposition but start again
    // at null each time Loaded re-enters composition.
    var value by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<UiMessage?>(null) }
    // The Unit key never changes, so a new load lambda or api passed on recomposition does not
    // trigger a second fetch; only leaving and re-entering composition does.
    LaunchedEffect(Unit) {
        // The two parts of runAction's returned pair become value and error; if both come back
        // null, the spinner stays on screen.
        val (result, message) = runAction(null) { load() }
        value = result
        error = message
    }
    MessageBanner(error)
    // Copying the delegated property into a local val lets the null check smart-cast it, which a
    // delegated property itself does not allow.
    val loaded = value
    // Three outcomes: with a value, the content is shown even if an error banner appears above it;
    // with only an error, just the banner is shown; with neither, the spinner is shown.
    if (loaded != null) {
        content(loaded)
    } else if (error == null) {
        CircularProgressIndicator()
    }
}

/** The parent's "Moje děti" screen: linked children with avatar and bio, their groups with
 *  leaders and each child's controls. [onOpenApprovals] is offered when a child has a photo
 *  waiting for approval. */
@Composable
fun ChildrenOverviewScreen(api: ApiClient, onOpenApprovals: () -> Unit) {
    ScreenColumn(tr("Moje děti")) {
        Loaded({ fetchChildren(api) }) { children ->
            if (children.isEmpty()) {
                Text(
                    tr("Zatím nemáš propojené žádné dítě. Propojení s dítětem provádí škola."),
                    color = Slate500
                )
            }
            children.forEach { child ->
                SectionCard(child.name) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(child.avatar, child.name, api, size = 56.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(child.roleLabel, color = Slate500, fontSize = 14.sp)
                            // The bio line appears only when bio is non-null; an empty string
                            // still produces an empty Text.
                            child.bio?.let {
                                Text(
                                    it,
                                    color = tc(0xFF475569),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                    // The approval button passes no child id to onOpenApprovals, so every child
                    // with a pending photo leads to the same callback.
                    if (child.pendingPhotoUrl != null) {
                        TextButton(onClick = onOpenApprovals) {
                            Text(tr("📷 Je potřeba schválit fotku dítěte"))
                        }
                    }
                    Text(tr(""), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (child.groups.isEmpty()) {
                        Text(tr("Zatím není v žádné skupině."), color = Slate500, fontSize = 14.sp)
                    }
                    child.groups.forEach { g ->
                        Column(horizontalAlignment = Alignment.Start) {
                            // An unknown group type falls back to its raw key. For example, a type
                            // missing from GROUP_TYPE_LABELS is shown exactly as the server sent
                            // it.
                            Text(
                                "${g.name} (${GROUP_TYPE_LABELS[g.type] ?: g.type}, ${g.schoolName})",
                                fontWeight = FontWeight.Medium
                            )
                            // joinToString uses its default ", " separator; a group without
                            // leaders produces an empty line.
                            Text(g.leaders.joinToString { it.name }, color = Slate500, fontSize = 13.sp)
                        }
                    }
                    // The controls come last in each child's card, after the groups, and get the
                    // child's id and name.
                    ChildControls(api, child.id, child.name)
                }
            }
        }
    }
}

/** Contacts of the schools the parent's children attend. */
@Composable
fun SchoolContactScreen(api: ApiClient) {
    ScreenColumn(tr("")) {
        // The handler is read here in composable scope because the onClick lambdas below are not
        // composable and cannot read CompositionLocals.
        val uriHandler = LocalUriHandler.current
        // The help contacts load separately from the schools below and stay invisible until they
        // return a non-empty list.
        HelpContactsSection(api, tr("Na koho se obrátit, když dítě potřebuje pomoc"))
        Loaded({ fetchSchoolContacts(api) }) { schools ->
            if (schools.isEmpty()) {
                Text(tr("Tvoje děti zatím nejsou v žádné škole."), color = Slate500)
            }
            schools.forEach { school ->
                SectionCard("${school.name}${school.city ?: ""}") {
                    school.address?.let { Text(it, color = tc(0xFF334155), fontSize = 14.sp) }
                    // Only digits and '+' are kept for the URI, so "+420 123 456 789" opens as
                    // "+420123456789", while the button still shows the original text.
                    school.phone?.let { phone ->
                        TextButton(onClick = {
                            uriHandler.openUri(phone.filter { it.isDigit() || it == '+' })
                        }, contentPadding = PaddingValues(0.dp)) { Text(phone) }
                    }
                    school.email?.let { email ->
                        TextButton(onClick = {
                            uriHandler.openUri("mailto:$email")
                        }, contentPadding = PaddingValues(0.dp)) { Text(email) }
                    }
                    school.web?.let { web ->
                        TextButton(onClick = {
                            uriHandler.openUri(if (web.startsWith("http")) web else "https://$web")
                        }, contentPadding = PaddingValues(0.dp)) { Text(web) }
                    }
                    // An admin's email is appended straight after the translated line; a null
                    // email adds nothing.
                    school.admins.forEach { admin ->
                        Text(
                            tr("Správa školy: {1}", admin.name) + (admin.email ?: ""),
                            color = tc(0xFF475569),
                            fontSize = 14.sp
                        )
                    }
                    school.teachers.forEach { t ->
                        Row(verticalAlignment = Alignment.Top) {
                            UserAvatar(t.avatar, t.name, api, size = 40.dp)
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text column the width left over after the
                            // avatar and spacer, so long names and groups wrap instead of pushing
                            // past the row.
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text("${t.name}${t.roleLabel}", fontWeight = FontWeight.Medium)
                                // Each group string gets its own line under the teacher's name.
                                t.groups.forEach {
                                    Text(it, color = tc(0xFF475569), fontSize = 13.sp)
                                }
                                t.email?.let { email ->
                                    TextButton(
                                        onClick = { uriHandler.openUri("mailto:$email") },
                                        contentPadding = PaddingValues(0.dp)
                                    ) { Text(email) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** System information of the school. */
@Composable
fun SystemScreen(api: ApiClient) {
    // The system overview is rendered only once fetchSystemInfo succeeds; Loaded handles the
    // spinner and any error.
    ScreenColumn(tr("Systém")) {
        Loaded({ fetchSystemInfo(api) }) { s -> ComposableSingletonsRoleScreens.systemOverview(s) }
    }
}

/** Loads the help lines (a failed load counts as none) and renders [HelpScreenContent],
 *  with non-blank texts from the loaded lines overriding the defaults. */
@Composable
fun HelpScreen(api: ApiClient) {
    // Null covers both "not loaded yet" and "load failed", so the page appears at once with its
    // defaults and recomposes when the lines arrive.
    var helpLines by remember { mutableStateOf<HelpLines?>(null) }
    LaunchedEffect(Unit) {
        // runCatching turns any exception from helpLines into null, so a failure looks the same as
        // having no lines, and no error is shown.
        helpLines = runCatching { api.helpLines() }.getOrNull()
    }
    // The lookup falls back to the default when helpLines or its texts are null, the key is
    // missing or the value is blank. For example, a "title" of "  " gives the translated default.
    HelpScreenContent(api, helpLines) { key, default -> helpLines?.texts?.get(key)?.takeIf { it.isNotBlank() } ?: default }
}

/** The help page: lead text, whom to tell, the school help contacts, help lines grouped by
 *  kind (or a fallback link when there are none) and links to the privacy page and the wiki.
 *  [text] returns the text for a key or the given default. */
@Composable
private fun HelpScreenContent(api: ApiClient, lines: HelpLines?, text: (key: String, default: String) -> String) {
    // The title also goes through the lookup, so the server can replace it under the "title" key.
    ScreenColumn(text("title", tr("Potřebuješ pomoc?"))) {
        val uriHandler = LocalUriHandler.current

        Text(
            text("lead", tr("")),
            modifier = Modifier.fillMaxWidth().background(tc(0xFFFFF1F2), RoundedCornerShape(12.dp)).padding(16.dp),
            color = tc(0xFF9F1239)
        )

        // Komu můžeš říct
        SectionCard("${text("tellTitle", tr(""))}") {
            // Each of the three lines can be replaced separately through the keys tell1 to tell3.
            listOf(
                text("tell1", tr("rodičům nebo jinému dospělému z rodiny,")),
                text("tell2", tr("paní učitelce nebo panu učiteli,")),
                text("tell3", tr("školnímu psychologovi nebo výchovnému poradci."))
            ).forEach {
                Text(it, color = tc(0xFF334155))
            }
        }

        // forChild adds the encouraging note before the contacts; the section still stays hidden
        // when there are no contacts.
        HelpContactsSection(api, tr(""), forChild = true)

        // Help lines grouped by kind, or a fallback link.
        SectionCard(tr("Kam zavolat nebo napsat")) {
            // The emergency button is shown whether or not help lines loaded, ahead of both the
            // list and the fallback.
            Button(
                onClick = { uriHandler.openUri("") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE11D48),
                    contentColor = Color.White
                )
            ) { Text(tr("Jednotné číslo tísňového volání: 112")) }
            // The grouped list appears only when lines loaded and contain at least one service; a
            // null or empty result takes the fallback branch.
            if (lines != null && lines.services.isNotEmpty()) {
                // Only these four kind values are rendered, in this order; a service whose kind
                // matches none of them is not listed.
                listOf(
                    "child" to tr("Pro děti a mladé"),
                    "parent" to tr("Pro rodiče"),
                    "online" to tr(""),
                    "police" to tr("Policie")
                ).forEach { (kind, title) ->
                    val items = lines.services.filter { it.kind == kind }
                    // A kind's heading is emitted only when at least one service has that kind, so
                    // empty groups leave no stray title.
                    if (items.isNotEmpty()) {
                        Text(
                            title,
                            color = Slate500,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                        items.forEach { line ->
                            // Children's lines get a blue box, the rest a light gray one.
                            Column(
                                modifier = Modifier.fillMaxWidth()
                                    .background(
                                        if (kind == "child") tc(0xFFEEF2FF) else tc(0xFFF8FAFC),
                                        RoundedCornerShape(10.dp)
                                    )
                                    .padding(12.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The phone number, with only digits and '+' kept for dialling, is
                                // the largest item in the box and is shown above the service name.
                                line.phone?.let { phone ->
                                    TextButton(
                                        onClick = { uriHandler.openUri(phone.filter { it.isDigit() || it == '+' }) },
                                        contentPadding = PaddingValues(0.dp)
                                    ) { Text(phone, color = Indigo600, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                                }
                                Text(line.name, color = Slate900, fontWeight = FontWeight.Medium)
                                // runCatching discards any exception thrown by openUri, so a link
                                // that cannot be opened does nothing when tapped.
                                line.url?.let { url ->
                                    TextButton(
                                        onClick = { runCatching { uriHandler.openUri(url) } },
                                        contentPadding = PaddingValues(0.dp)
                                    ) {
                                        Text(
                                            url.removePrefix("https://").removePrefix("http://").removePrefix(""),
                                            fontSize = 13.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The country line is shown once, after all the groups, and only in the branch
                // where services exist.
                Text(
                    "${tr("Kontakty platí pro:")} ${lines.countryName}",
                    color = Slate500,
                    fontSize = 12.sp
                )
            } else {
                // No help lines for this country: fallback link.
                OutlinedButton(onClick = { uriHandler.openUri("") }, modifier = Modifier.fillMaxWidth()) {
                    // This fallback replaces the whole grouped list when no services loaded.
                    Text(tr("Na pomoc.msp.gov.cz (telefony krizových linek na školách jsou vždy zadarmo)"))
                }
            }
        }

        // Both the card title and its body can be replaced through the appTitle and appText keys.
        SectionCard((text("appTitle", tr("")))) { Text(text("appText", tr("Zprávu nebo příspěvek můžeš nahlásit. Nemusíš odpovídat a nemusíš se za nic stydět – chyba není v tobě.")), color = tc(0xFF334155)) }

        // The privacy link is built from the configured base URL plus a fixed path, so it follows
        // whatever server ApiConfig points to.
        TextButton(onClick = {
            uriHandler.openUri(ApiConfig.baseUrl.trimEnd(*charArrayOf()) + "/ochrana-osobnich-udaju")
        }) { Text(tr("Jak zpracováváme data (ochrana osobních údajů)")) }

        TextButton(onClick = {
            uriHandler.openUri(ApiConfig.baseUrl.trimEnd(*charArrayOf()) + "/wiki")
        }) { Text(tr("Návody a rady (wiki)")) }
    }
}

/** Placeholder for a section that is only available on the web. */
@Composable
fun WebOnlyScreen(title: String) {
    // The title comes from the caller; the body is a fixed translated notice.
    ScreenColumn(title) { Text(tr("Tato sekce zatím není nativně přepsaná."), color = Slate500) }
}

/** Help contacts at the user's schools; shows nothing while there are none. With [forChild],
 *  an encouraging note for the child is shown first. */
@Composable
fun HelpContactsSection(api: ApiClient, title: String, forChild: Boolean = false) {
    val uriHandler = LocalUriHandler.current
    var schools by remember { mutableStateOf<List<HelpSchool>>(emptyList()) }
    // A failed fetch becomes an empty list, which hides the whole section with no error shown.
    LaunchedEffect(Unit) { schools = runCatching { api.helpContacts() }.getOrDefault(emptyList()) }
    // Returning early from a composable emits nothing; the assignment in the effect triggers a
    // recomposition that gets past this check once contacts exist.
    if (schools.isEmpty()) return
    SectionCard(title) {
        if (forChild) Text(
            tr("Tihle lidé ve tvé škole ti rádi pomůžou. Můžeš za nimi přijít, zavolat nebo jim napsat do Zpráv."),
            color = tc(0xFF334155)
        )
        for (school in schools) {
            // The school name is shown as a heading only when there are several schools; with just
            // one school, the contacts appear without a heading.
            if (schools.size > 1) Text(school.schoolName, color = Slate900, fontWeight = FontWeight.SemiBold)
            school.contacts.forEach { c ->
                Column(
                    modifier = Modifier.fillMaxWidth().background(tc(0xFFECFDF5), RoundedCornerShape(10.dp)).padding(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(c.title, color = tc(0xFF065F46), fontSize = 13.sp)
                    Text(c.name, color = Slate900, fontWeight = FontWeight.SemiBold)
                    c.note?.let { Text(it, color = tc(0xFF475569), fontSize = 13.sp) }
                    // The phone number is stripped to digits and '+' for the URI, as on the other
                    // screens, while the original text stays as the label.
                    c.phone?.let { phone ->
                        TextButton(onClick = {
                            uriHandler.openUri(phone.filter { it.isDigit() || it == '+' })
                        }, contentPadding = PaddingValues(0.dp)) { Text(phone) }
                    }
                    c.email?.let { email ->
                        TextButton(onClick = {
                            uriHandler.openUri("mailto:$email")
                        }, contentPadding = PaddingValues(0.dp)) { Text(email) }
                    }
                    // Contacts that have a userId get one extra translated line; contacts without
                    // one end after their phone and email.
                    if (c.userId != null) Text(
                        tr(""),
                        color = tc(0xFF475569),
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
