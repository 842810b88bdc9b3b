/*
 * Maps each visibility code to its label, run through tr when built.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr

val VISIBILITY_LABELS = mapOf(
    "PUBLIC" to tr("Všichni"),
    "LOGGED_IN" to tr("Přihlášení"),
    "ANONYMOUS" to tr("Nepřihlášení"),
    "MEMBERS" to tr("Členové a rodiče")
)
