/*
 * Builds each button and field label lambda once, as a top-level instance with a fixed integer
 * key, so screens reuse the same object on every recomposition. Entries typed as Function3 take a
 * RowScope receiver. Entries typed as Function2 take no scope. Every body renders a single Text,
 * and all except the "Od" and "Do" entries pass their literal through tr.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.p2p.detska_sit.i18n.tr

// Shared composable lambdas for the timetable edit screen, keyed by their group keys.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsTimetableEditScreen {
    /**
     * The false argument marks the lambda as untracked, which fits because the body captures
     * nothing. The cast exposes the underlying signature: the scope, the Composer and an Int of
     * change flags. The unchecked-cast suppression on the object covers these casts.
     */
    internal val `lambda$1891213959` = composableLambdaInstance(1891213959, false, @Composable { _: RowScope ->
        Text(text = tr("Zrušit"))
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$867106211` = composableLambdaInstance(867106211, false, @Composable { _: RowScope ->
        Text(text = tr("Upravit"))
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the only entry that sets a colour, Rose600, which is defined outside this file.
     */
    internal val `lambda$-1030033716` = composableLambdaInstance(-1030033716, false, @Composable { _: RowScope ->
        Text(text = tr("Smazat"), color = Rose600)
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This entry has no RowScope parameter, so it is cast to Function2 and suits slots without a
     * receiver scope.
     */
    internal val `lambda$-1692086222` = composableLambdaInstance(-1692086222, false, @Composable {
        Text(text = tr("Vyučovací hodina"))
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-307590551` = composableLambdaInstance(-307590551, false, @Composable {
        Text(text = tr("Vlastní čas (kroužek)"))
    }) as Function2<Composer, Int, Unit>
    /**
     * This literal skips tr and shows exactly as written, as does the "Do" entry below.
     */
    internal val `lambda$10651654` = composableLambdaInstance(10651654, false, @Composable {
        Text(text = "Od")
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$2067463997` = composableLambdaInstance(2067463997, false, @Composable {
        Text(text = "Do")
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$714431102` = composableLambdaInstance(714431102, false, @Composable {
        Text(text = tr("Předmět / činnost"))
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-1525239563` = composableLambdaInstance(-1525239563, false, @Composable {
        Text(text = tr("Učebna (nepovinné)"))
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-345499990` = composableLambdaInstance(-345499990, false, @Composable { _: RowScope ->
        Text(text = tr("Uložit zvonění"))
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-69115663` = composableLambdaInstance(-69115663, false, @Composable { _: RowScope ->
        Text(text = tr("Vzor pro Excel"))
    }) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1927900006` = composableLambdaInstance(-1927900006, false, @Composable { _: RowScope ->
        Text(text = tr("Vzor jako text"))
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The embedded \n makes this Text render on two lines.
     */
    internal val `lambda$1454746797` = composableLambdaInstance(1454746797, false, @Composable {
        Text(text = tr("[TŘÍDA 5.B]\nPo 1 Matematika (Učitel) [U12]"))
    }) as Function2<Composer, Int, Unit>
    internal val `lambda$-430543526` = composableLambdaInstance(-430543526, false, @Composable { _: RowScope ->
        Text(text = tr("Zkontrolovat"))
    }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Like the other RowScope entries, the scope parameter is ignored and only the label is drawn.
     */
    internal val `lambda$1318225436` = composableLambdaInstance(1318225436, false, @Composable { _: RowScope ->
        Text(text = tr("Nahrát rozvrh"))
    }) as Function3<RowScope, Composer, Int, Unit>
}
