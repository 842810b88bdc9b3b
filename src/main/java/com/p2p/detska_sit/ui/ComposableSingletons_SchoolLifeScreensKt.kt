/*
 * Reusable, stateless Compose slot lambdas that draw the button captions, text-field labels and
 * placeholders of the school-life screens. Each lambda is built once, when the file loads, so a
 * screen passing it as a content slot hands Compose the same instance on every recomposition
 * instead of a new closure. RowScope receivers match Button-style content slots, while plain () ->
 * Unit matches label and placeholder slots. Most captions pass their text through tr.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.i18n.tr

@Stable
@JvmField
val timetableButton: @Composable RowScope.() -> Unit = { Text(tr("📅 Rozvrh")) }

@Stable
@JvmField
val announcementsButton: @Composable RowScope.() -> Unit = { Text(tr("📣 Oznámení")) }

@Stable
@JvmField
val needHelpButton: @Composable RowScope.() -> Unit = { Text(tr("🆘 Potřebuji pomoc")) }

/**
 * The emoji is joined outside tr, so tr receives only the word; documentButton and shareButton
 * follow the same pattern.
 */
@Stable
@JvmField
val imageButton: @Composable RowScope.() -> Unit = { Text("🖼️ " + tr("Obrázek")) }

@Stable
@JvmField
val documentButton: @Composable RowScope.() -> Unit = { Text("📄 " + tr("Dokument")) }

@Stable
@JvmField
val publishButton: @Composable RowScope.() -> Unit = { Text(tr("Zveřejnit")) }

@Stable
@JvmField
val olderPostsButton: @Composable RowScope.() -> Unit = { Text(tr("Zobrazit starší příspěvky")) }

@Stable
@JvmField
val announcementTitleLabel: @Composable () -> Unit = { Text(tr("Nadpis")) }

@Stable
@JvmField
val announcementTextLabel: @Composable () -> Unit = { Text(tr("Text oznámení")) }

@Stable
@JvmField
val publishAnnouncementButton: @Composable RowScope.() -> Unit = { Text(tr("Zveřejnit")) }

/**
 * Same text and Rose600 color as deleteButton, but a separate instance.
 */
@Stable
@JvmField
val deleteAnnouncementButton: @Composable RowScope.() -> Unit = { Text(tr("Smazat"), color = Rose600) }

@Stable
@JvmField
val childPasswordLabel: @Composable () -> Unit = { Text(tr("Nové heslo")) }

@Stable
@JvmField
val setPasswordButton: @Composable RowScope.() -> Unit = { Text(tr("Nastavit")) }

/**
 * fromLabel, toLabel and both placeholders skip tr, so these strings always show exactly as
 * written.
 */
@Stable
@JvmField
val fromLabel: @Composable () -> Unit = { Text("od") }

@Stable
@JvmField
val fromPlaceholder: @Composable () -> Unit = { Text("14:00") }

@Stable
@JvmField
val toLabel: @Composable () -> Unit = { Text("do") }

@Stable
@JvmField
val toPlaceholder: @Composable () -> Unit = { Text("19:00") }

@Stable
@JvmField
val dailyLimitLabel: @Composable () -> Unit = { Text(tr("Denní limit (minuty)")) }

@Stable
@JvmField
val noLimitPlaceholder: @Composable () -> Unit = { Text(tr("bez limitu")) }

@Stable
@JvmField
val saveScreenTimeButton: @Composable RowScope.() -> Unit = { Text(tr("Uložit")) }

@Stable
@JvmField
val auditSearchLabel: @Composable () -> Unit = { Text(tr("Hledat jméno, třídu…")) }

@Stable
@JvmField
val auditSearchButton: @Composable RowScope.() -> Unit = { Text(tr("Hledat")) }

@Stable
@JvmField
val deleteButton: @Composable RowScope.() -> Unit = { Text(tr("Smazat"), color = Rose600) }

/**
 * The explicit color and 13.sp size override Text's defaults, so this caption differs from the
 * others.
 */
@Stable
@JvmField
val reportButton: @Composable RowScope.() -> Unit = { Text(tr("⚑ Nahlásit"), color = Slate500, fontSize = 13.sp) }

@Stable
@JvmField
val commentButton: @Composable RowScope.() -> Unit = { Text(tr("💬 Komentovat")) }

@Stable
@JvmField
val shareButton: @Composable RowScope.() -> Unit = { Text("🔁 " + tr("Sdílet")) }

@Stable
@JvmField
val commentPlaceholder: @Composable () -> Unit = { Text(tr("Napiš komentář…")) }

@Stable
@JvmField
val sendCommentButton: @Composable RowScope.() -> Unit = { Text(tr("Odeslat")) }
