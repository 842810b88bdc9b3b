/*
 * Shows a fixed-width right-hand column that loads a sectioned menu from the API and lists it.
 * Tapping a non-title entry calls onOpen with that entry's target. RightMenuColumn holds the
 * loaded sections as state and passes them to RightMenuList. RightMenuList turns each section into
 * a header row followed by its items, with each item's children placed directly after it and
 * indented by depth.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import com.p2p.detska_sit.api.CmsMenuItem
import com.p2p.detska_sit.api.CmsMenuSection
import com.p2p.detska_sit.i18n.tr

@Composable
fun RightMenuColumn(api: ApiClient, onOpen: (String) -> Unit) {
    // The list starts empty, so the first frame shows only the heading. Assigning the fetched list
    // triggers recomposition.
    var sections by remember { mutableStateOf<List<CmsMenuSection>>(emptyList()) }
    // Menu se načte jednou; při chybě zůstane prázdný seznam.
    LaunchedEffect(Unit) {
        sections = runCatching { api.cmsMenu() }.getOrDefault(emptyList())
    }
    Column(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .background(tc(0xFFFFFFFF))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tr("Stránky školy a tříd"),
            color = tc(0xFF334155),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        RightMenuList(sections, onOpen)
    }
}

@Composable
fun RightMenuList(sections: List<CmsMenuSection>, onOpen: (String) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // This is a local recursive helper. Every menu entry, at any depth, becomes its own lazy
        // row rather than a nested composable, in parent-then-children order.
        @androidx.compose.foundation.ExperimentalFoundationApi
        fun LazyListScope.renderItem(item: CmsMenuItem, depth: Int) {
            item {
                // Title entries get the same dark colour as section headers, which sets them apart
                // from ordinary links.
                val color = if (item.is_title) {
                    tc(0xFF172554)
                } else {
                    tc(0xFF334155)
                }
                androidx.compose.material3.TextButton(
                    onClick = {
                        if (!item.is_title) {
                            val target = item.resolvedTarget()
                            if (target.isNotEmpty()) onOpen(target)
                        }
                    },
                    contentPadding = PaddingValues(
                        start = (4 + depth * 12).dp,
                        end = 4.dp,
                        top = 2.dp,
                        bottom = 2.dp,
                    ),
                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                        contentColor = color,
                    ),
                ) {
                    Text(
                        item.text,
                        fontSize = 11.sp,
                        fontWeight = if (item.is_bold || item.is_title) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            // Children recurse one level deeper, so a grandchild of a top-level item is rendered
            // at depth 2.
            item.children.forEach { child -> renderItem(child, depth + 1) }
        }
        // The 12dp spacing applies between every row, so it also separates items of the same
        // section.
        sections.forEach { section ->
            item {
                Text(
                    section.title,
                    color = tc(0xFF172554),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Top-level items of a section start at depth 0, directly under the section header.
            section.items.forEach { renderItem(it, 0) }
        }
    }
}
