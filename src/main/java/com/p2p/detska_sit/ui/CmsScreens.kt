/*
 * Holds label and default-visibility tables for CMS scopes and audiences, plus the screen that
 * lists CMS menu sections. PagesScreen keeps the sections and an error in Compose state, fills
 * both once from loadCmsMenu, and shows a spinner until the sections are set.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsMenuSection
import com.p2p.detska_sit.i18n.tr

// Štítky scope pro přehled stránek.
internal val SCOPE_LABELS = mapOf(
    "GLOBAL" to tr("Web"),
    "SCHOOL" to tr("Školy"),
    "GROUP" to tr("Třídy a kroužky"),
    "WIKI" to tr("Nápověda")
)

// Výchozí viditelnost podle scope.
internal val DEFAULT_VISIBILITY = mapOf(
    "GLOBAL" to "PUBLIC",
    "SCHOOL" to "PUBLIC",
    "GROUP" to "MEMBERS",
    "WIKI" to "PUBLIC"
)

/**
 * A list of pairs rather than a map, so entries keep their written order: STUDENT, PARENT,
 * TEACHER.
 */
internal val AUDIENCE_LABELS = listOf(
    "STUDENT" to tr("Žáci"),
    "PARENT" to tr("Rodiče"),
    "TEACHER" to tr("Učitelé")
)

// Přehled stránek: načte sekce menu a zobrazí je jako seznam.
@Composable
fun PagesScreen(api: ApiClient, onOpen: (String) -> Unit) {
    // Null means still loading and switches the body between spinner and list.
    var sections by remember { mutableStateOf<List<CmsMenuSection>?>(null) }
    var error by remember { mutableStateOf<UiMessage?>(null) }
    // Keyed on Unit, so the load runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        val result = runAction(null) { loadCmsMenu(api) }
        // A missing result becomes an empty list, so the spinner ends even when loading fails and
        // the banner shows the error instead.
        sections = result.first ?: emptyList()
        error = result.second
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(tr("Stránky školy a tříd"), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Slate900)
        MessageBanner(error)
        // Copied to a local so the null check smart-casts, which a delegated var does not allow.
        val loaded = sections
        if (loaded == null) {
            CircularProgressIndicator()
        } else {
            RightMenuList(loaded, onOpen)
        }
    }
}
