/*
 * Defines one shared composable lambda that shows an escaped emoji string at 20sp as row content.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val emojiSmileLambda: @Composable RowScope.() -> Unit = { Text("\uD83D\uDE42", fontSize = 20.sp) }
