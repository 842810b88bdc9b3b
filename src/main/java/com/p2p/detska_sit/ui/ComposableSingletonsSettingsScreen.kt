/*
 * Holds the fixed UI fragments of the settings screen as top-level composable lambda values, so
 * each fragment is one shared instance that callers pass into component slots. RowScope receivers
 * fit Button content slots, ColumnScope receivers fit content placed in a column, and receiverless
 * lambdas fit label and placeholder slots of text fields.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.i18n.tr

// Slot content that intentionally renders nothing
internal val emptySlot: @Composable () -> Unit = {}

/**
 * The RowScope receiver makes this assignable to a Material3 Button content slot; the other
 * RowScope values below follow the same pattern.
 */
internal val uploadPhotoButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Nahr\u00e1t vlastn\u00ed fotku"))
}

internal val removePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Odstranit fotku"))
}

internal val firstNameLabel: @Composable () -> Unit = {
    Text(tr("Jm\u00e9no"))
}

internal val lastNameLabel: @Composable () -> Unit = {
    Text(tr("P\u0159\u00edjmen\u00ed"))
}

internal val usernameLabel: @Composable () -> Unit = {
    Text(tr("P\u0159ihla\u0161ovac\u00ed jm\u00e9no"))
}

/**
 * This is the only label here that is passed as a literal rather than through tr.
 */
internal val emailLabel: @Composable () -> Unit = {
    Text("E-mail")
}

internal val aboutMeLabel: @Composable () -> Unit = {
    Text(tr("O mn\u011b"))
}

internal val aboutMePlaceholder: @Composable () -> Unit = {
    Text(tr("Napi\u0161 n\u011bco o sob\u011b \u2013 co t\u011b bav\u00ed, jak\u00e9 m\u00e1\u0161 kon\u00ed\u010dky\u2026"))
}

internal val saveChangesButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Ulo\u017eit zm\u011bny"))
}

/**
 * Emits two Text nodes in order; the second overrides color and size with Slate500 and 14.sp.
 */
internal val passwordInfoContent: @Composable ColumnScope.() -> Unit = {
    Text(tr("Heslo ti zm\u011bn\u00ed rodi\u010d nebo pan\u00ed u\u010ditelka. Kdy\u017e ho zapomene\u0161, \u0159ekni jim."))
    Text(
        tr("Sv\u00e9 heslo nikomu jin\u00e9mu ne\u0159\u00edkej \u2013 ani kamar\u00e1d\u016fm."),
        color = Slate500,
        fontSize = 14.sp
    )
}

internal val currentPasswordLabel: @Composable () -> Unit = {
    Text(tr("Sou\u010dasn\u00e9 heslo"))
}

/**
 * The same text literal appears again in setPasswordFieldLabel, so editing one leaves the other
 * unchanged.
 */
internal val newPasswordLabel: @Composable () -> Unit = {
    Text(tr("Nov\u00e9 heslo (aspo\u0148 8 znak\u016f)"))
}

internal val confirmPasswordLabel: @Composable () -> Unit = {
    Text(tr("Nov\u00e9 heslo znovu"))
}

internal val changePasswordButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Zm\u011bnit heslo"))
}

internal val helpButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("N\u00e1pov\u011bda (wiki)"))
}

internal val downloadUpdateButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("St\u00e1hnout novou verzi"))
}

/**
 * Renders no content but reserves a fixed 56.dp square, so it takes up space in layout.
 */
internal val placeholderBox: @Composable () -> Unit = {
    Box(Modifier.size(56.dp))
}

internal val approveButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Schv\u00e1lit"), color = tc(0xFF047857))
}

/**
 * Colored with the named Rose600 constant, while approveButtonContent passes a hex literal to tc.
 */
internal val rejectButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Zam\u00edtnout"), color = Rose600)
}

internal val setPasswordButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Nastavit heslo"))
}

internal val setPasswordFieldLabel: @Composable () -> Unit = {
    Text(tr("Nov\u00e9 heslo (aspo\u0148 8 znak\u016f)"))
}

internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Ulo\u017eit"))
}
