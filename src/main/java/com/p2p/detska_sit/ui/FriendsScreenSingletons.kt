/*
 * Holds fixed pieces of composable text as values in one object, so each lambda is built once,
 * when the object is first used, and the same instance is reused wherever it is passed. Each piece
 * draws a single Text. All but one pass their Czech source string through tr, and some also set
 * the Rose600 or Slate500 color. The receiver type of each value (RowScope, ColumnScope or none)
 * decides which content slots it can be given to.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.p2p.detska_sit.i18n.tr

object FriendsScreenSingletons {
    /**
     * The same label and color appear again in lambda989584618 and lambda-1610479088. These are
     * separate values, so changing one does not change the others.
     */
    internal val `lambda-2020250840`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zrušit přátelství"), color = Rose600) }

    internal val lambda1488718566: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zpět")) }

    /**
     * The ColumnScope receiver means this value fits only content slots typed for a column, not
     * the RowScope ones used by the short labels.
     */
    internal val lambda1788329200: @Composable ColumnScope.() -> kotlin.Unit = { Text(tr("Kamarády z jiných škol si můžou přidávat děti od 10 let. Zatím si piš se spolužáky a učiteli."), color = Slate500) }

    internal val `lambda-1722841296`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Přijmout")) }

    internal val `lambda-1052451150`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Odmítnout")) }

    internal val lambda1334091421: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Napsat")) }

    internal val lambda989584618: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zrušit přátelství"), color = Rose600) }

    internal val lambda888012914: @Composable () -> Unit = { Text(tr("Kód kamaráda")) }

    /**
     * Unlike every other piece here, this text does not go through tr, so it is shown exactly as
     * written.
     */
    internal val `lambda-1591466893`: @Composable () -> Unit = { Text("ABCD-2345") }

    internal val lambda2079396828: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Najít")) }

    internal val `lambda-1108911872`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Poslat žádost")) }

    internal val lambda267981886: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zrušit žádost"), color = Rose600) }

    /**
     * Draws the same text as lambda-1809305268 but is a separate value, so the two can change
     * independently.
     */
    internal val lambda126730843: @Composable RowScope.() -> kotlin.Unit = {
        Text(
                                            tr("Nový kód"),
                                        )
    }

    internal val `lambda-1809305268`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Nový kód")) }

    internal val lambda1117201418: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zpět")) }

    /**
     * This value has no receiver, so it fits only slots typed as plain composable lambdas.
     */
    internal val `lambda-1021460540`: @Composable () -> Unit = { Text(tr("Vytvořit nový kód? Starý kód přestane fungovat.")) }

    internal val `lambda-1195158543`: @Composable ColumnScope.() -> kotlin.Unit = { Text(tr("Kamarády z jiných škol můžou mít děti od 10 let. Zatím tu není žádné takové dítě propojené s vámi."), color = Slate500) }

    internal val lambda1092556978: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Schválit")) }

    internal val lambda1395496944: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Neschválit")) }

    internal val `lambda-1610479088`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zrušit přátelství"), color = Rose600) }

    internal val `lambda-1747115038`: @Composable RowScope.() -> kotlin.Unit = { Text(tr("Zrušit žádost"), color = Rose600) }
}
