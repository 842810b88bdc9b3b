/*
 * Holds fixed composable text lambdas for the login screen. Each lambda is created once when the
 * object initializes and is then reused on every call. Each one passes its literal through tr and
 * renders the result with Text.
 */
@file:Suppress("unused")

package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.i18n.tr

internal object ComposableSingletonsLoginScreenKt {
    internal val loginLabel: @Composable() (() -> Unit) =
        {
            Text(text = tr("E-mail nebo p\u0159ihla\u0161ovac\u00ed jm\u00e9no"))
        }

    internal val passwordLabel: @Composable() (() -> Unit) =
        {
            Text(text = tr("Heslo"))
        }

    /**
     * This lambda has a RowScope receiver, so it fits a slot that expects row content. Its 18 sp
     * bold, centered styling sets it apart from the plain labels above.
     */
    internal val kidsLoginButton: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = tr("\ud83e\uddd2  P\u0159ihl\u00e1\u0161en\u00ed pro mal\u00e9 d\u011bti"),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
}
