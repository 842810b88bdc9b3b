/*
 * Keeps button label content as lambdas held in an object, so each one is created once and the
 * same reference is reused on every recomposition. Each lambda passes its Czech text through tr
 * before showing it in Text. The RowScope receiver lets any of them be passed straight into a
 * button's content slot.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.i18n.tr

/** Shared button label composables for the kids login screen. */
internal object KidsLoginSingletons {
    val backButtonText: @Composable RowScope.() -> Unit = { Text(tr("\u2039 Zp\u011bt")) }
    /**
     * Only this label sets a font size; all the others use the default Text style.
     */
    val nextButtonText: @Composable RowScope.() -> Unit = { Text(tr("Dál"), fontSize = 20.sp) }
    val otherClassText: @Composable RowScope.() -> Unit = { Text(tr("Jiná třída")) }
    val deleteText: @Composable RowScope.() -> Unit = { Text(tr("Smazat")) }
    val notMeText: @Composable RowScope.() -> Unit = { Text(tr("To nejsem já")) }
    val pictureLoginText: @Composable RowScope.() -> Unit = { Text(tr("\uD83D\uDDBC\uFE0F Obrázkové heslo")) }
    /**
     * Only this label overrides the text colour, using Rose600.
     */
    val cancelText: @Composable RowScope.() -> Unit = { Text(tr("Zrušit"), color = Rose600) }
    val saveText: @Composable RowScope.() -> Unit = { Text(tr("Uložit")) }
    val retryText: @Composable RowScope.() -> Unit = { Text(tr("Znovu")) }
    val showClassCodeText: @Composable RowScope.() -> Unit = { Text(tr("Zobrazit kód třídy")) }
    val newCodeText: @Composable RowScope.() -> Unit = { Text(tr("Nový kód")) }
    val createClassCodeText: @Composable RowScope.() -> Unit = { Text(tr("Vytvořit kód třídy")) }
}
