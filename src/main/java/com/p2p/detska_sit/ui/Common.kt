/*
 * Shared Compose building blocks for screens: palette colors, a status banner, a titled card, and
 * runAction, which wraps a suspend call into a result plus an optional UiMessage that a caller can
 * pass to MessageBanner. The colors are @Composable getters, so they can only be read during
 * composition.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.i18n.tr
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each palette value is a getter, so it is computed through tc on every read rather than stored
 * once.
 */
val Slate900: Color @Composable get() = tc(0xFF0F172A)
val Slate500: Color @Composable get() = tc(0xFF64748B)
val Slate200: Color @Composable get() = tc(0xFFE2E8F0)
val Indigo600: Color @Composable get() = tc(0xFF4F46E5)
val Rose600: Color @Composable get() = tc(0xFFE11D48)
val Slate50: Color @Composable get() = tc(0xFFF8FAFC)
val Slate100: Color @Composable get() = tc(0xFFF1F5F9)
val Amber50: Color @Composable get() = tc(0xFFFFFBEB)
val Amber700: Color @Composable get() = tc(0xFFB45309)

@Composable
fun MessageBanner(message: UiMessage?) {
    // A null message draws nothing, so callers can pass their current message without checking it
    // first.
    if (message == null) return
    // An error shows rose text on a light rose fill, and any other message shows green text on a
    // light green fill.
    Text(
        message.text,
        color = if (message.isError) Rose600 else tc(0xFF047857),
        modifier = Modifier.fillMaxWidth().background(tc(if (message.isError) 0xFFFFF1F2 else 0xFFECFDF5), RoundedCornerShape(8.dp)).padding(12.dp),
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
    )
}

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(tc(0xFFFFFFFF), RoundedCornerShape(12.dp)).border(1.dp, Slate200, RoundedCornerShape(12.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = Slate900, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The caller's content runs inside this Column, below the title, and each child is spaced
        // 12 dp apart.
        content()
    }
}

/**
 * Runs an action and converts any exception into a UiMessage instead of crashing the app; a
 * cancellation is passed on, so a cancelled load ends quietly.
 */
suspend fun <T> runAction(successText: String? = null, action: suspend () -> T): Pair<T?, UiMessage?> {
    return try {
        val result = action()
        result to (successText?.let { UiMessage(it) })
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure the result is null and the message is marked as an error, and an exception
        // with no message gets the translated generic text.
        null to UiMessage(error.message ?: tr("Něco se nepovedlo."), true)
    }
}

/** With a success text there is always a message: that text, or the error. */
@JvmName("runActionWithMessage")
suspend fun <T> runAction(successText: String, action: suspend () -> T): Pair<T?, UiMessage> {
    // The cast selects the nullable overload instead of calling this one again, and with a
    // non-null successText that call returns the success message or an error, so the !! holds.
    val (result, message) = runAction(successText as String?, action)
    return result to message!!
}
