package com.p2p.detska_sit.ui

import androidx.compose.ui.graphics.Color

/** Přednastavený avatar: emoji, barva a popisek. */
data class AvatarPreset(val emoji: String, val color: Color, val label: String)
