/*
 * Loads one CMS page for editing, keeps its settings and content blocks in local Compose state,
 * and writes them back on save. On first composition for a pageId, the LaunchedEffect fetches the
 * page and copies its fields into that state. Block edits, moves and deletions flow through
 * callbacks passed to BlockEditor. The toolbar and the link dialog wrap the selection in whichever
 * block last took focus (linkTarget). save() turns the blocks into HTML, builds a PageSavePayload
 * and calls api.cmsSave, while preview shows that same HTML through HtmlView. Image picks go to
 * pickCmsImage, which shares the blocks list and the saving, linkTarget and message state objects.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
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
import com.p2p.detska_sit.api.CmsPageEdit
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.rememberImagePicker
import kotlinx.coroutines.launch

/**
 * Counter for EditBlock ids, read and then incremented each time a block is created here. The ids
 * serve as Compose keys for the block editors, so they must not repeat within one blocks list.
 */
internal var nextBlockId = 1

@Composable
fun CmsEditScreen(
    api: ApiClient,
    pageId: String,
    onDone: () -> Unit,
    onOpenPage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every remember(pageId) value is discarded and rebuilt when pageId changes. A null page means
    // the load has not finished or has failed.
    var page by remember(pageId) { mutableStateOf<CmsPageEdit?>(null) }
    val blocks = remember(pageId) { mutableStateListOf<EditBlock>() }
    var title by remember(pageId) { mutableStateOf("") }
    var slug by remember(pageId) { mutableStateOf("") }
    var visibility by remember(pageId) { mutableStateOf("") }
    var published by remember(pageId) { mutableStateOf(false) }
    var showInMenu by remember(pageId) { mutableStateOf(true) }
    // These are defaults only; once the load succeeds, all of these fields are overwritten.
    var audience by remember(pageId) { mutableStateOf(listOf("STUDENT", "PARENT", "TEACHER")) }
    var inHeader by remember(pageId) { mutableStateOf(true) }
    var inSidebar by remember(pageId) { mutableStateOf(true) }
    // Kept as text so the field can be edited freely; it is parsed to an Int only inside save().
    var sortOrder by remember(pageId) { mutableStateOf("0") }
    // Held as a State object, not only as a delegate, so pickCmsImage can read and replace the
    // focused block.
    val linkTargetState = remember(pageId) { mutableStateOf<EditBlock?>(null) }
    var linkTarget by linkTargetState
    // These are remembered without the pageId key, so the preview mode, dialog flag, banner
    // message and saving flag survive a switch to another page.
    var previewMode by remember { mutableStateOf(false) }
    var showLinkInput by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<UiMessage?>(null) }
    var message by messageState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    LaunchedEffect(pageId) {
        // runAction yields a (result, error) pair. Fields are copied only on success, but message
        // is always set to the second value.
        val (c, e) = runAction(null) { loadCmsPageEdit(api, pageId) }
        if (c != null) {
            page = c
            title = c.title
            slug = c.slug
            visibility = c.visibility
            published = c.published
            showInMenu = c.showInMenu
            sortOrder = c.sortOrder.toString()
            audience = c.audience
            inHeader = c.inHeader
            inSidebar = c.inSidebar
            blocks.clear()
            blocks.addAll(toEditBlocks(c.content))
            // Guarantees at least one paragraph to type into when the page content produced no
            // blocks.
            if (blocks.isEmpty()) blocks += EditBlock(nextBlockId++, EditKind.Paragraph)
        }
        message = e
    }

    fun save() {
        // Set before the coroutine starts so the Save and Image buttons are disabled at once. This
        // stops a second save from being launched.
        saving = true
        scope.launch {
            val (_, saveErr) = runAction(null) {
                // The payload is built inside the coroutine, so it captures the field values at
                // the moment it runs. An empty or unparsable sortOrder is sent as 0.
                api.cmsSave(
                    pageId,
                    PageSavePayload(
                        title = title, slug = slug, visibility = visibility,
                        published = published, showInMenu = showInMenu,
                        sortOrder = sortOrder.toIntOrNull() ?: 0,
                        audience = audience,
                        inHeader = inHeader, inSidebar = inSidebar,
                        content = editBlocksToHtml(blocks),
                    ).toJson(),
                )
            }
            // Cleared whether or not the save failed. The error, if any, replaces the success
            // text.
            saving = false
            message = saveErr ?: UiMessage("Stránka uložena", false)
        }
    }

    // Null when the platform offers no picker. The Image button and the web hint below both depend
    // on this.
    val pickImage = rememberImagePicker { picked ->
        scope.launch { pickCmsImage(blocks, savingState, api, pageId, picked, linkTargetState, messageState) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The local copy allows a smart cast. While it is null, only the banner is shown, plus a
        // spinner when there is no error, and return@Column skips the rest of the form.
        val current = page
        if (current == null) {
            MessageBanner(message)
            if (message == null) CircularProgressIndicator()
            return@Column
        }
        // Top bar: back, owner, preview toggle and save
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onDone) { Text(tr("Zpět")) }
            Text(
                current.owner + if (current.isHome) tr(" · hlavní stránka webu") else "",
                color = Slate500,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = { previewMode = !previewMode }) {
                Text(if (previewMode) tr("Upravovat") else tr("Náhled"))
            }
            Button(
                enabled = !saving,
                onClick = { save() },
            ) { Text(tr("Uložit")) }
        }
        MessageBanner(message)
        // Caps the title at 120 characters. Longer pasted text is cut, not rejected.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(120) },
            label = { Text(tr("Název")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Preview renders exactly the HTML that save() would send, using the current title and
        // blocks.
        if (previewMode) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(tc(0xFFFFFFFF), RoundedCornerShape(12.dp))
                    .border(1.dp, Slate200, RoundedCornerShape(12.dp))
                    .padding(20.dp),
            ) {
                Text(
                    title,
                    color = Slate900,
                    fontWeight = FontWeight.Bold,
                    fontSize = 28.sp,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                HtmlView(editBlocksToHtml(blocks), api)
            }
        } else {
            // Formatting toolbar — acts on selection in the focused text block
            val canFormat = linkTarget != null && linkTarget!!.kind !in setOf(EditKind.Image, EditKind.Divider)
            FormatToolbar(
                canFormat,
                { before, after -> linkTarget?.let { wrapSelection(it, before, after) } },
                { showLinkInput = true },
            )
            Text(
                tr("Označ text a použij tlačítka, nebo piš přímo: **tučně**, *kurzíva*, __podtržení__, ~~přeškrtnutí~~, [text](https://odkaz)."),
                color = Slate500, fontSize = 12.sp,
            )
            // key(block.id) keeps each editor's internal state tied to its block when blocks are
            // moved or removed.
            blocks.forEachIndexed { index, block ->
                key(block.id) {
                    BlockEditor(
                        block,
                        api,
                        index == 0,
                        index == blocks.lastIndex,
                        { linkTarget = block },
                        { delta ->
                            val from = blocks.indexOf(block)
                            val to = delta + from
                            if (to >= 0 && to < blocks.size) {
                                blocks.removeAt(from)
                                blocks.add(to, block)
                            }
                        },
                        {
                            // Clears the focus target so the toolbar and link dialog never act on
                            // a deleted block.
                            blocks.remove(block)
                            if (linkTarget == block) linkTarget = null
                        },
                    )
                }
            }
            Text(tr("Přidat:"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Image is left out here because image blocks are created only through the picker.
                EditKind.entries.filter { it != EditKind.Image }.forEach { kind ->
                    OutlinedButton(onClick = { blocks += EditBlock(nextBlockId++, kind) }) { Text(kind.name) }
                }
                if (pickImage != null) {
                    OutlinedButton(onClick = pickImage, enabled = !saving) { Text(EditKind.Image.name) }
                }
            }
            if (pickImage == null) {
                Text(tr("Obrázky na tomto zařízení vložíš na webu bs.1k-1m.cz."), color = Slate500, fontSize = 12.sp)
            }
        }

        SectionCard(tr("Nastavení stránky")) {
            // The slug is shown but cannot be edited here; its loaded value is still sent on save.
            OutlinedTextField(
                value = slug,
                onValueChange = {},
                label = { Text("URL stránky") },
                singleLine = true,
                readOnly = true,
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
            )
            // Keeps only 0, 1, y, n and d in either case, upper-cases them and takes at most five.
            // For example, "1y0nx" becomes "1Y0N".
            OutlinedTextField(
                value = visibility,
                onValueChange = { v -> visibility = v.filter { it in "01yndYND" }.uppercase().take(5) },
                label = { Text("Viditelnost pro role (5× 0/1, pořadí A D P S R): A dospělí, D učitel, P rodič, S žák, R ředitel") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = published, onCheckedChange = { published = it })
                Text(tr("Publikováno"))
                Spacer(Modifier.width(16.dp))
                Checkbox(checked = showInMenu, onCheckedChange = { showInMenu = it })
                Text(tr("V menu"))
            }
            Text(tr("Komu je stránka v menu viditelná — lze zaškrtnout více rolí:"), color = Slate500, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A role is added only when its box goes from unchecked to checked, so this row
                // does not create duplicates. Unchecking removes the role from the list.
                listOf("STUDENT" to "👦 Žáci", "PARENT" to "👨‍👩‍👧 Rodiče", "TEACHER" to "🧑‍🏫 Učitelé").forEach { (role, label) ->
                    Checkbox(checked = role in audience, onCheckedChange = { checked ->
                        audience = if (checked) audience + role else audience - role
                    })
                    Text(label); Spacer(Modifier.width(10.dp))
                }
            }
            Text(tr("Kde bude na webu vidět:"), color = Slate500, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = inHeader, onCheckedChange = { inHeader = it }); Text(tr("V hlavičce"))
                Spacer(Modifier.width(16.dp))
                Checkbox(checked = inSidebar, onCheckedChange = { inSidebar = it }); Text(tr("V sidebaru"))
            }
            // Digits only, at most four, so the value stays between 0 and 9999 and toIntOrNull
            // cannot overflow.
            OutlinedTextField(
                value = sortOrder,
                onValueChange = { sortOrder = it.filter(Char::isDigit).take(4) },
                label = { Text("Pořadí v menu") },
                modifier = Modifier.fillMaxWidth(),
            )
            if (!current.isHome) {
                Text(tr("Vedlejší stránky lze v menu schovat zrušením zaškrtnutí „V menu“."), color = Slate500, fontSize = 12.sp)
            }
        }
    }

    // Link dialog
    if (showLinkInput) {
        var url by remember { mutableStateOf("https://") }
        AlertDialog(
            onDismissRequest = { showLinkInput = false },
            title = { Text(tr("Přidat odkaz")) },
            text = {
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text("Adresa odkazu") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                Button(onClick = {
                    val target = linkTarget
                    if (target != null && url.length > 5 && url.trim() != "https://") {
                        // Inserts markdown link syntax around the selection, giving [text](url).
                        // Nothing is inserted when no block is focused or the URL is still just
                        // the prefix, but the dialog closes in every case.
                        wrapSelection(target, "[", "]($url)")
                    }
                    showLinkInput = false
                }) { Text(tr("Vložit")) }
            },
            dismissButton = { TextButton(onClick = { showLinkInput = false }) { Text(tr("Zpět")) } },
        )
    }
}
