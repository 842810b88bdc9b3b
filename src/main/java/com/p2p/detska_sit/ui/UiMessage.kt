package com.p2p.detska_sit.ui

/** Zpráva pro uživatele; isError označuje chybu. */
data class UiMessage(val text: String, val isError: Boolean = false)
