/*
 * Holds fixed composable text lambdas for the sites screen. Each lambda is built once inside the
 * object and then reused. Each one renders a single literal, passed through tr, with Text; none
 * reads state or takes arguments.
 */
@file:Suppress("unused")

package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.p2p.detska_sit.i18n.tr

internal object ComposableSingletonsSitesScreenKt {
    /**
     * This is one of two labels here colored Rose600; the others keep Text's default color.
     */
    internal val `lambda$1961463970`: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = tr("Odebrat"),
                color = Rose600
            )
        }

    /**
     * This is a plain lambda with no receiver, so it fits a slot typed () -> Unit rather than
     * RowScope content.
     */
    internal val `lambda$_1163181119`: @Composable() (() -> Unit) =
        {
            Text(text = tr("Adresa (wikipedia.org)"))
        }

    internal val `lambda$_1203455318`: @Composable() (() -> Unit) =
        {
            Text(text = tr("N\u00e1zev"))
        }

    /**
     * This lambda takes a RowScope receiver, so it matches slots that expect row content.
     */
    internal val `lambda$1436756551`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = tr("P\u0159idat web"))
        }

    /**
     * Uses Rose600 like lambda$1961463970, so both labels share one color.
     */
    internal val `lambda$1599191194`: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = tr("Smazat kategorii"),
                color = Rose600
            )
        }

    internal val `lambda$1149921671`: @Composable() (() -> Unit) =
        {
            Text(text = tr("N\u00e1zev (nap\u0159. Hudba)"))
        }

    internal val `lambda$_946906147`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = tr("P\u0159idat kategorii"))
        }
}
