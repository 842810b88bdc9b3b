/*
 * Keeps composable label lambdas, each created once, that render a Text with a string passed
 * through tr when composed. RowScope receivers match Material3 button content slots; receiverless
 * ones fit label, placeholder and title slots.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.i18n.tr

/**
 * Shared composable labels for the buttons, fields and dialogs of the notes screens.
 */
internal object ComposableSingletons {
    val next: @Composable RowScope.() -> Unit = { Text(tr("Další")) }
    val cancel: @Composable RowScope.() -> Unit = { Text(tr("Zrušit")) }
    val atWhichHour: @Composable () -> Unit = { Text(tr("V kolik hodin?")) }
    val save: @Composable RowScope.() -> Unit = { Text(tr("Uložit")) }
    val back: @Composable RowScope.() -> Unit = { Text(tr("Zpět")) }
    val notePlaceholder: @Composable () -> Unit = { Text(tr("Napiš poznámku…")) }
    val add: @Composable RowScope.() -> Unit = { Text(tr("Přidat")) }
    /**
     * The clock glyph is shown as is, without going through tr.
     */
    val clockIcon: @Composable RowScope.() -> Unit = { Text(text = "⏰") }
    val shareLabel: @Composable () -> Unit = { Text(tr("Sdílet")) }
    /**
     * Same text as shareLabel, but with a RowScope receiver so it can fill a button's content
     * slot.
     */
    val share: @Composable RowScope.() -> Unit = { Text(tr("Sdílet")) }
    val messageLabel: @Composable () -> Unit = { Text(tr("Vzkaz (nepovinné)")) }
    val send: @Composable RowScope.() -> Unit = { Text(tr("Poslat")) }
    /**
     * Drawn in Rose600 and kept to one line so the label does not wrap.
     */
    val delete: @Composable RowScope.() -> Unit = { Text(text = tr("Smazat"), color = Rose600, maxLines = 1) }
    val cancelDialog: @Composable RowScope.() -> Unit = { Text(tr("Zrušit")) }
    /**
     * The emoji is prepended outside tr, so only the text is looked up.
     */
    val pickDateTime: @Composable () -> Unit = { Text("📅 ${tr("Vybrat datum a čas")}") }
    /**
     * Set to 12.sp, smaller than the default size the other labels use.
     */
    val markAllRead: @Composable RowScope.() -> Unit = { Text(text = tr("Označit vše jako přečtené"), fontSize = 12.sp) }
    val hide: @Composable RowScope.() -> Unit = { Text(tr("Skrýt")) }
}
