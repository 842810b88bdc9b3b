/*
 * Holds fixed composable lambdas that are each built once, when the object is first initialized,
 * and returned as the same instance on every read. Most of them render one Text whose string goes
 * through tr. The others show a literal character or the SendIcon. Lambdas with a RowScope
 * receiver can only be invoked inside a RowScope, such as a Material3 button's content slot, while
 * the plain ones fit any no-argument composable slot.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.p2p.detska_sit.i18n.tr

// Shared composable lambdas used by the community screens.
internal object ComposableSingletonsCommunityScreens {
    /**
     * Passes its literal character straight to Text without tr, unlike every other Text in this
     * object.
     */
    internal val backButton: @Composable RowScope.() -> Unit =
        {
            Text(text = "\u2039")
        }
    /**
     * Caps the text at one line and cuts it with an ellipsis when it is too wide.
     */
    internal val messagePlaceholder: @Composable () -> Unit =
        { Text(text = tr("Napi\u0161 zpr\u00e1vu\u2026"), overflow = TextOverflow.Ellipsis, maxLines = 1) }
    /**
     * Reads LocalContentColor while composing, so the icon uses whatever content color the
     * enclosing composition provides rather than a fixed color.
     */
    internal val sendIcon: @Composable () -> Unit =
        {
            SendIcon(
                color = LocalContentColor.current
            )
        }
    internal val reportTitle: @Composable () -> Unit =
        { Text(text = tr("Nahl\u00e1sit zpr\u00e1vu?")) }
    internal val reportText: @Composable () -> Unit =
        { Text(text = tr("Zpr\u00e1vu uvid\u00ed tv\u016fj u\u010ditel a postar\u00e1 se o to. Nemus\u00ed\u0161 se b\u00e1t \u2013 je to spr\u00e1vn\u011b.")) }
    internal val reportButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Nahl\u00e1sit")) }
    internal val cancelButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Zru\u0161it")) }
    internal val backToLessonsButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("\u2039 Zp\u011bt na lekce")) }
    internal val evaluateButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Vyhodnotit")) }
    internal val retryButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Zkusit znovu")) }
    internal val noteLabel: @Composable () -> Unit =
        { Text(text = tr("Pozn\u00e1mka (nepovinn\u00e1)")) }
    internal val approveImageButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Schv\u00e1lit obr\u00e1zek")) }
    internal val deleteImageButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Smazat obr\u00e1zek")) }
    internal val falseAlarmButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Fale\u0161n\u00fd poplach")) }
    internal val escalateButton: @Composable RowScope.() -> Unit =
        { Text(text = tr("Eskalovat")) }
}
