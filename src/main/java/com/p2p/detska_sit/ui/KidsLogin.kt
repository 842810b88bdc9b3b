package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.KidsClass
import kotlinx.coroutines.launch

/** Kiosk login: the class is looked up by its class code. */
@Composable
fun KidsLoginScreen(api: ApiClient, content: @Composable (KidsClass) -> Unit) {
    var code by remember { mutableStateOf("") }
    var cls by remember { mutableStateOf<KidsClass?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A local copy lets the delegated state be smart-cast to non-null.
    val current = cls
    if (current != null) {
        content(current)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Kód třídy", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(value = code, onValueChange = { code = it }, singleLine = true)
            Button(onClick = {
                scope.launch {
                    // The code is sent exactly as typed, with no trimming, even when empty.
                    val (c, m) = runAction(null) { api.kidsClass(code) }
                    // A non-null class replaces the form with content; otherwise the form stays
                    // with the message.
                    cls = c
                    message = m?.text
                }
            }) { Text("Pokračovat") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
