/*
 * Changes a child's password through childPasswordSet and stores runAction's resulting message in
 * message.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun childPasswordAction(
    childName: String,
    api: ApiClient,
    childId: String,
    password: MutableState<String>,
    message: MutableState<UiMessage>
) {
    val ok = runAction(
        tr("Heslo pro {1} je změněné. Řekni ho dítěti.", childName)
    ) { childPasswordSet(api, childId, password) }
    message.value = ok.second
    // The field is cleared only on a non-null result, so otherwise the typed password stays for
    // another try.
    if (ok.first != null) password.value = ""
}
