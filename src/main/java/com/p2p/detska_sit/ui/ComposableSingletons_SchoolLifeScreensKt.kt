package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.i18n.tr

@Stable
@JvmField
val `lambda-1`: @Composable RowScope.() -> Unit = { Text(tr("📅 Rozvrh")) }

/**
 * The emoji sits inside the tr key here, so changing the emoji also changes which translation is
 * looked up.
 */
@Stable
@JvmField
val `lambda-2`: @Composable RowScope.() -> Unit = { Text(tr("📣 Oznámení")) }

@Stable
@JvmField
val `lambda-3`: @Composable RowScope.() -> Unit = { Text(tr("🆘 Potřebuji pomoc")) }

/**
 * Only the word goes through tr; the emoji prefix is added after translation and never affects the
 * lookup key.
 */
@Stable
@JvmField
val `lambda-4`: @Composable RowScope.() -> Unit = { Text("🖼️ " + tr("Obrázek")) }

@Stable
@JvmField
val `lambda-5`: @Composable RowScope.() -> Unit = { Text("📄 " + tr("Dokument")) }

@Stable
@JvmField
val `lambda-6`: @Composable RowScope.() -> Unit = { Text(tr("Zveřejnit")) }

@Stable
@JvmField
val `lambda-7`: @Composable RowScope.() -> Unit = { Text(tr("Zobrazit starší příspěvky")) }

@Stable
@JvmField
val `lambda-8`: @Composable () -> Unit = { Text(tr("Nadpis")) }

@Stable
@JvmField
val `lambda-9`: @Composable () -> Unit = { Text(tr("Text oznámení")) }

@Stable
@JvmField
val `lambda-10`: @Composable RowScope.() -> Unit = { Text(tr("Zveřejnit")) }

@Stable
@JvmField
val `lambda-11`: @Composable RowScope.() -> Unit = { Text(tr("Smazat"), color = Rose600) }

@Stable
@JvmField
val `lambda-12`: @Composable () -> Unit = { Text(tr("Nové heslo")) }

@Stable
@JvmField
val `lambda-13`: @Composable RowScope.() -> Unit = { Text(tr("Nastavit")) }

/**
 * "od", "14:00", "do" and "19:00" are not passed through tr, so they render as written in every
 * language.
 */
@Stable
@JvmField
val `lambda-14`: @Composable () -> Unit = { Text("od") }

@Stable
@JvmField
val `lambda-15`: @Composable () -> Unit = { Text("14:00") }

@Stable
@JvmField
val `lambda-16`: @Composable () -> Unit = { Text("do") }

@Stable
@JvmField
val `lambda-17`: @Composable () -> Unit = { Text("19:00") }

@Stable
@JvmField
val `lambda-18`: @Composable () -> Unit = { Text(tr("Denní limit (minuty)")) }

@Stable
@JvmField
val `lambda-19`: @Composable () -> Unit = { Text(tr("bez limitu")) }

@Stable
@JvmField
val `lambda-20`: @Composable RowScope.() -> Unit = { Text(tr("Uložit")) }

@Stable
@JvmField
val `lambda-21`: @Composable () -> Unit = { Text(tr("Hledat jméno, třídu…")) }

@Stable
@JvmField
val `lambda-22`: @Composable RowScope.() -> Unit = { Text(tr("Hledat")) }

@Stable
@JvmField
val `lambda-23`: @Composable RowScope.() -> Unit = { Text(tr("Smazat"), color = Rose600) }

@Stable
@JvmField
val `lambda-24`: @Composable RowScope.() -> Unit = { Text(tr("⚑ Nahlásit"), color = Slate500, fontSize = 13.sp) }

@Stable
@JvmField
val `lambda-25`: @Composable RowScope.() -> Unit = { Text(tr("💬 Komentovat")) }

@Stable
@JvmField
val `lambda-26`: @Composable RowScope.() -> Unit = { Text("🔁 " + tr("Sdílet")) }

@Stable
@JvmField
val `lambda-27`: @Composable () -> Unit = { Text(tr("Napiš komentář…")) }

@Stable
@JvmField
val `lambda-28`: @Composable RowScope.() -> Unit = { Text(tr("Odeslat")) }
