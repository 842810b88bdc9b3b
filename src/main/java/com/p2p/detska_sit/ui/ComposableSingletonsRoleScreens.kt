/*
 * Holds reusable composable lambdas as fields of one object, so the role screens share these
 * instances instead of rebuilding them. Every visible string goes through tr before display. The
 * lambdas cover a coming-soon notice, a pending-photo button label, system statistics cards built
 * from SystemInfo, and labels for the help and emergency buttons.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.p2p.detska_sit.api.SystemInfo
import com.p2p.detska_sit.i18n.tr

/** Shared composable lambdas used by the role screens. */
internal object ComposableSingletonsRoleScreens {
  internal val comingSoonText: @Composable ColumnScope.() -> Unit =
    { Text(tr("Tuto část zatím najdeš na webu bs.1k-1m.cz. Do aplikace ji brzy přidáme."), color = Slate500) }

  /**
   * Wraps comingSoonText as the body of a titled SectionCard, so screens can show the whole notice
   * with one reference.
   */
  internal val comingSoonColumn: @Composable ColumnScope.() -> Unit =
    { SectionCard(tr("Připravujeme"), comingSoonText) }

  internal val pendingPhotoButtonText: @Composable RowScope.() -> Unit =
    { Text(tr("Nová profilová fotka čeká na tvé schválení →"), color = tc(0xFF92400E)) }

  internal val systemOverview: @Composable (SystemInfo) -> Unit =
    { info ->
      SectionCard(
        tr("Přehled"),
      ) {
        // Each pair is a translated label and its preformatted value, and each becomes one row.
        // Storage bytes are divided by 1024 twice to give MB, so 5,242,880 bytes shows as "5 MB".
        listOf(
          tr("Školy") to info.schools.toString(),
          tr("Skupiny") to info.groups.toString(),
          tr("Vazby rodič–dítě") to info.parentLinks.toString(),
          tr("Soubory") to "${info.files} (${info.storageBytes / 1024 / 1024} MB)",
          tr("Fotky ke schválení") to info.pendingPhotos.toString(),
          tr("Čeká na moderaci") to info.pendingModeration.toString(),
          tr("Úložiště souborů") to (if (info.storageOk) tr("✅ v pořádku") else tr("❌ nedostupné")),
        ).forEach { (label, value) ->
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label)
            // SpaceBetween pushes the plain label and the bold value to opposite edges of the
            // full-width row.
            Text(value, fontWeight = FontWeight.Bold)
          }
        }
      }
      SectionCard(tr("Účty podle role")) { info.usersByRole.sortedByDescending { it.count }.forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(r.label); Text(r.count.toString(), fontWeight = FontWeight.Bold) } } }
    }

  /**
   * Only the description goes through tr, so the number 112 stays the same in every language.
   */
  internal val emergencyCallButtonText: @Composable RowScope.() -> Unit =
    { Text("112 – " + tr("Tísňové volání – když jde o život (celá Evropská unie)")) }

  /**
   * Unlike the emergency label, the number is inside the string passed to tr.
   */
  internal val childHelplineButtonText: @Composable RowScope.() -> Unit =
    { Text(tr("116 111 – Linka bezpečí")) }

  internal val privacyButtonText: @Composable RowScope.() -> Unit =
    { Text(tr("Jak tě tu chráníme a co o tobě víme – ochrana osobních údajů")) }

  internal val helpButtonText: @Composable RowScope.() -> Unit =
    { Text(tr("Nápověda – jak aplikace funguje")) }
}
