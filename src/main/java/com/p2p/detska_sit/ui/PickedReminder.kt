package com.p2p.detska_sit.ui

// Vybraná připomínka: ISO řetězec + lidský štítek pro UI.
internal data class PickedReminder(val iso: String, val label: String)
