/*
 * Shows the sign-in card, keeps the typed login name and password in local state, and hands them
 * to onLogin only when the sign-in button is pressed. The caller controls isLoading and error.
 * While loading, every input and both buttons are disabled and the button shows a spinner. The
 * kids button only calls onKidsLogin.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.AppLogo
import com.p2p.detska_sit.i18n.tr

/** Login with login name (or e-mail) and password; small children go to the picture login. */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onKidsLogin: () -> Unit,
) {
    // The typed values live only in this composition's remembered state, so the caller sees them
    // only through onLogin and nothing here clears them after a failed attempt.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The two field labels and the kids button content are taken as ready composable lambdas from
    // this object, while the other texts are translated inline with tr.
    val labels = ComposableSingletonsLoginScreenKt
    // The safeDrawing insets keep the card clear of the system bars, the display cutout and the
    // on-screen keyboard.
    Box(
        Modifier.fillMaxSize().background(tc(0xFFF8FAFC)).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 420dp. The first 24dp padding is a margin outside the white
        // background and the second is padding inside it. verticalScroll lets the card scroll on
        // short screens or while the keyboard is open.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp)
                .background(tc(0xFFFFFFFF), RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(72.dp)
            Text(tr("Vítej v Bezpečné síti"), color = Slate900, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(tr("Přihlášení pro žáky, učitele a rodiče"), color = Slate500, textAlign = TextAlign.Center)
            // A null error passes null to MessageBanner, and a non-null one is wrapped as
            // UiMessage(it, true).
            MessageBanner(error?.let { UiMessage(it, true) })
            // The e-mail keyboard type fits both plain login names and e-mail addresses.
            OutlinedTextField(
                value = login, onValueChange = { login = it }, label = labels.loginLabel,
                singleLine = true, enabled = !isLoading, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = labels.passwordLabel,
                singleLine = true, enabled = !isLoading, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // The login must contain a non-space character, but the password only has to be
            // non-empty: login "  " keeps the button disabled, while password " " is accepted.
            // Both values go to onLogin exactly as typed, without trimming.
            Button(
                onClick = { onLogin(login, password) },
                enabled = !isLoading && login.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // During loading the spinner replaces the text, and the button stays disabled
                // through isLoading.
                if (isLoading) CircularProgressIndicator(Modifier.padding(2.dp), strokeWidth = 2.dp)
                else Text(tr("Přihlášení"))
            }
            OutlinedButton(onClick = onKidsLogin, enabled = !isLoading, modifier = Modifier.fillMaxWidth(), content = labels.kidsLoginButton)
            Text(tr("Nemáš účet? Účty vytváří pouze škola."), color = Slate500, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
