package com.p2p.detska_sit.ui

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

// Кнопка панели форматирования: подпись, её начертание и действие.
internal data class Fmt(
    val label: String,
    val weight: FontWeight? = null,
    val style: FontStyle? = null,
    val deco: TextDecoration? = null,
    val action: () -> Unit,
)
