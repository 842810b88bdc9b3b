/*
 * Deletes one help contact through runAction, stores the returned message, and increments a reload
 * counter only when the action succeeds.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.HelpContact
import com.p2p.detska_sit.i18n.tr

internal suspend fun deleteHelpContactAndReload(
    api: ApiClient,
    schoolId: String,
    contact: HelpContact,
    message: MutableState<UiMessage?>,
    reload: MutableState<Int>
) {
    val (ok, msg) = runAction(tr("Kontakt je odebran\u00fd.")) { deleteHelpContactRequest(api, schoolId, contact) }
    message.value = msg
    // A null result means failure: the message is still shown, but reload is left unchanged.
    if (ok != null) {
        reload.value = reload.value + 1
    }
}
