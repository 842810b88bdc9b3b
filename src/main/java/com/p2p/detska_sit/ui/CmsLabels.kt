/*
 * Composables that render the fixed labels for the page-editing screens. Each one passes its Czech
 * source text through tr, so the translation comes from that lookup. The arrow and cross glyphs
 * are the only labels shown as written.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.p2p.detska_sit.i18n.tr

/**
 * The RowScope receiver means this can be called only inside a Row-scoped lambda, such as a
 * Material 3 Button's content slot. Labels without it can be placed anywhere.
 */
@Composable fun RowScope.EditButtonLabel() = Text(tr("\u270f\ufe0f Upravit"))

@Composable fun PageNameNewLabel() = Text(tr("Název nové stránky"))

@Composable fun RowScope.NewPageButtonLabel() = Text(tr("Nová stránka"))

@Composable fun RowScope.BackButtonLabel() = Text(tr("‹ Zpět"))

@Composable fun RowScope.SaveButtonLabel() = Text(tr("Uložit"))

@Composable fun PageNameLabel() = Text(tr("Název stránky"))

@Composable fun RowScope.AddImageButtonLabel() = Text(tr("+ Obrázek"))

@Composable fun MenuOrderLabel() = Text(tr("Pořadí v menu"))

@Composable fun PageAddressLabel() = Text(tr("Adresa stránky"))

@Composable fun RowScope.ShowPageButtonLabel() = Text(tr("Zobrazit stránku"))

/**
 * Coloured Rose600, like the remove cross.
 */
@Composable fun RowScope.DeletePageButtonLabel() = Text(tr("Smazat stránku"), color = Rose600)

@Composable fun LinkLabel() = Text(tr("Odkaz"))

@Composable fun AddressHintLabel() = Text(tr("Adresa (např. https://www.skola.cz)"))

@Composable fun RowScope.InsertButtonLabel() = Text(tr("Vložit"))

@Composable fun RowScope.CancelButtonLabel() = Text(tr("Zrušit"))

/**
 * Passed to Text directly, skipping tr, so these glyphs look the same in every language.
 */
@Composable fun RowScope.MoveUpButtonLabel() = Text("↑")

@Composable fun RowScope.MoveDownButtonLabel() = Text("↓")

@Composable fun RowScope.RemoveButtonLabel() = Text("✕", color = Rose600)

@Composable fun ImageCaptionLabel() = Text(tr("Popis obrázku"))
