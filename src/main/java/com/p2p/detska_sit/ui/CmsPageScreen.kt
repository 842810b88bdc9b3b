/*
 * Renders one CMS page loaded through the API client. A launched effect fetches the page once per
 * page id and stores the page and any message in state keyed to that id; the scrolling column then
 * redraws from that state. While neither has arrived a spinner shows; once loaded, the owner row,
 * visibility and draft banners, title and HTML body follow.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsPageView
import com.p2p.detska_sit.i18n.tr

/** Shows a CMS page with its owner, visibility banners, title and content; editors get an edit button. */
@Composable
fun PageScreen(api: ApiClient, pageId: String, onEdit: ((String) -> Unit)? = null) {
    // Keying remember on pageId resets both values when the id changes, so a previous page is not
    // shown while the next one loads.
    var page by remember(pageId) { mutableStateOf<CmsPageView?>(null) }
    var error by remember(pageId) { mutableStateOf<UiMessage?>(null) }
    LaunchedEffect(pageId) {
        // The pair from runAction is split into the loaded page and the message, and both are
        // written back to state together.
        val (result, message) = runAction(null) { loadCmsPage(api, pageId) }
        page = result; error = message
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MessageBanner(error)
        // Copying the delegated state into a local lets the null check smart-cast it, which a
        // delegated property does not allow.
        val p = page
        if (p == null) {
            // The spinner shows only while loading; after a failed load the message banner stands
            // alone.
            if (error == null) CircularProgressIndicator()
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.owner, modifier = Modifier.weight(1f), color = Slate500, fontSize = 14.sp)
                // The button needs both the page's edit flag and a supplied callback, and passes
                // the id of the loaded page.
                if (p.canEdit && onEdit != null) { TextButton(onClick = { onEdit(p.id) }) { Text("✏️ Upravit") } }
            }
            // The {1} placeholder gets the group-members wording when scope is "GROUP" and the
            // school wording for any other scope.
            if (p.visibility == "MEMBERS") {
                Text(
                    tr("🔒 Bezpečná zóna – stránku vidí jen {1} a jejich rodiče.", if (p.scope == "GROUP") tr("členové skupiny") else tr("lidé ze školy")),
                    modifier = Modifier.fillMaxWidth().background(tc(0xFFEEF2FF), RoundedCornerShape(8.dp)).padding(10.dp),
                    color = tc(0xFF4338CA),
                    fontSize = 13.sp
                )
            }
            if (!p.published) {
                Text(tr("Koncept – stránku zatím vidí jen ti, kdo ji upravují."),
                    modifier = Modifier.fillMaxWidth().background(tc(0xFFFFFBEB), RoundedCornerShape(8.dp)).padding(10.dp),
                    color = tc(0xFF92400E),
                    fontSize = 13.sp
                )
            }
            Column(
                Modifier.fillMaxWidth().background(tc(0xFFFFFFFF), RoundedCornerShape(12.dp)).border(1.dp, Slate200, RoundedCornerShape(12.dp)).padding(20.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(p.title, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Slate900, modifier = Modifier.padding(bottom = 16.dp))
                // The API client is handed to HtmlView along with the page content.
                HtmlView(p.content, api)
            }
        }
    }
}
