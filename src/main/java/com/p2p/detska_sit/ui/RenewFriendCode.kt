/*
 * Requests a new friend code and always passes runAction's message to setMessage. It reloads only
 * when the action yields a non-null value.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun renewFriendCode(
    setMessage: (UiMessage?) -> Unit,
    reload: () -> Unit,
    api: ApiClient
) {
    val (unit, message) = runAction(tr("Máš nový kód kamaráda.")) { renewFriendCodeAction(api) }
    setMessage(message)
    if (unit != null) reload()
}
