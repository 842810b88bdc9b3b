/*
 * Holds one editable block whose kind, text, alignment and alt text are Compose state, so edits
 * recompose readers, while id and src stay fixed.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

class EditBlock(val id: Int, kind: EditKind, text: String = "", align: String = "left",
    val src: String = "", alt: String = "") {
    var kind by mutableStateOf(kind)
    /**
     * TextFieldValue keeps cursor and selection together with the text.
     */
    var text by mutableStateOf(TextFieldValue(text))
    var align by mutableStateOf(align)
    var alt by mutableStateOf(alt)
}
