package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.Restriction
import com.p2p.detska_sit.i18n.tr

/** The timetable, the announcements and the help stay open to a locked child. */
val ALWAYS_OPEN_MENU: Set<String> = setOf("calendar", "announcements", "help")

/** A lesson locks with the reason "lesson"; any other lock (screen time) is a break from the app. */
private fun lockTitle(restriction: Restriction): String =
    if (restriction.reason == "lesson") tr("Teď je výuka") else tr("Pauza od aplikace")

/** Shown instead of a screen that is closed now; it leads to the menus that stay open. */
@Composable
fun LockedScreen(restriction: Restriction, onNavigate: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🛡️", fontSize = 48.sp)
        Text(lockTitle(restriction), color = Slate900, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(restriction.message ?: tr("Zeď a zprávy jsou teď zavřené."), color = Slate500, textAlign = TextAlign.Center)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            OutlinedButton(onClick = { onNavigate("calendar") }, content = timetableButton)
            OutlinedButton(onClick = { onNavigate("announcements") }, content = announcementsButton)
            OutlinedButton(onClick = { onNavigate("help") }, content = needHelpButton)
        }
    }
}

/** A line above an open screen while a child is locked (the screen is one that stays open). */
@Composable
fun LockBanner(restriction: Restriction) {
    if (!restriction.locked) return
    Text(
        tr("🛡️ Bezpečná zóna – {1}", lockTitle(restriction)),
        color = tc(0xFF92400E),
        fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(8.dp).background(tc(0xFFFEF3C7), RoundedCornerShape(8.dp)).padding(12.dp),
    )
}
