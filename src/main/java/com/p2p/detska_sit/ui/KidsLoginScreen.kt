/*
 * Three Compose pieces share one emoji picture keypad: a child login screen, a form that sets a
 * child's picture password, and a row that shows or makes a class code. PictureKeypad turns taps
 * into picture keys, and PictureSlots echoes the keys picked so far. KidsLoginScreen moves from
 * the class code to the child to the pictures, and hands the result to its caller through onLogin.
 * The caller passes isLoading and error back in to drive the spinner and the banner. The other two
 * composables call ApiClient through runAction and show its error through MessageBanner.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.KidsChild
import com.p2p.detska_sit.api.KidsClass
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.launch

/** How many pictures a child taps for their password. */
const val PICTURE_COUNT = 3

/** The picture keys a password is made of, with the emoji shown for each. */
val PICTURES = linkedMapOf(
    "apple" to "🍎", "dog" to "🐶", "star" to "⭐", "car" to "🚗",
    "rainbow" to "🌈", "ball" to "⚽", "balloon" to "🎈", "cat" to "🐱",
    "flower" to "🌻", "rocket" to "🚀", "icecream" to "🍦", "fish" to "🐟",
)

/** The picture keypad: the pictures as tiles in rows of four; tapping a tile
 *  passes its key to [onPick]. */
@Composable
fun PictureKeypad(big: Boolean, enabled: Boolean = true, onPick: (String) -> Unit) {
    // chunked(4) turns the twelve pictures into three full rows. If PICTURES ever held a count
    // that is not a multiple of four, the last row would be short, and its weighted tiles would
    // stretch to fill the width.
    PICTURES.entries.chunked(4).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Map.Entry is split into the key passed to onPick and the emoji drawn on the
            // tile.
            row.forEach { (key, emoji) ->
                Box(
                    Modifier.weight(1f)
                        .height(if (big) 76.dp else 56.dp)
                        .background(tc(0xFFFFFFFF), RoundedCornerShape(16.dp))
                        .border(2.dp, Slate200, RoundedCornerShape(16.dp))
                        .clickable(enabled = enabled) { onPick(key) },
                    contentAlignment = Alignment.Center,
                ) { Text(emoji, fontSize = if (big) 40.sp else 28.sp) }
            }
        }
        // A spacer follows every row, the last one included, so the keypad ends with 8 dp of
        // space.
        Spacer(Modifier.height(8.dp))
    }
}

/** The row the picked pictures are echoed into. */
@Composable
fun PictureSlots(value: List<String>, big: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
    ) {
        // There are always PICTURE_COUNT boxes, filled from value by position. getOrNull leaves
        // the boxes past the end of value blank, and a key missing from PICTURES also shows blank.
        repeat(PICTURE_COUNT) { index ->
            Box(
                Modifier.size(if (big) 72.dp else 52.dp)
                    .background(tc(0xFFF8FAFC), RoundedCornerShape(16.dp))
                    .border(2.dp, tc(0xFFCBD5E1), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(value.getOrNull(index)?.let { PICTURES[it] } ?: "", fontSize = if (big) 38.sp else 26.sp) }
        }
    }
}

/**
 * Kid login in three steps:
 *   1. the class code;
 *   2. tap your own avatar;
 *   3. tap your picture sequence, which is passed to [onLogin].
 */
@Composable
fun KidsLoginScreen(
    api: ApiClient,
    isLoading: Boolean,
    error: String?,
    onLogin: (classCode: String, childId: String, picturePassword: List<String>) -> Unit,
    onBack: () -> Unit,
) {
    // These states are kept by remember across recompositions but reset when the screen leaves the
    // composition. Which of kidsClass and child are set decides the step shown.
    val scope = rememberCoroutineScope()
    var classCode by remember { mutableStateOf("") }
    var kidsClass by remember { mutableStateOf<KidsClass?>(null) }
    var child by remember { mutableStateOf<KidsChild?>(null) }
    var pictures by remember { mutableStateOf(emptyList<String>()) }
    var message by remember { mutableStateOf<String?>(null) }

    // A new sign-in error clears the picked pictures.
    LaunchedEffect(error) { if (error != null) pictures = emptyList() }

    Column(
        Modifier
            .fillMaxSize()
            .background(tc(0xFFF8FAFC))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(
                tr("Přihlášení pro malé děti"),
                color = Slate900, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
        }

        // The delegated states are copied into local vals so the when branches can smart-cast them
        // to non-null.
        val inThisClass = kidsClass
        val me = child
        // The branches are in step order: no class means code entry, a class without a child means
        // the avatar grid, and both set means the picture keypad.
        when {
            inThisClass == null -> {
                Text(tr("Kód tvé třídy"), color = Slate900, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Text(
                    tr("Dostaneš ho od paní učitelky nebo pana učitele."),
                    color = Slate500,
                )
                OutlinedTextField(
                    value = classCode,
                    onValueChange = { raw ->
                        classCode = raw.uppercase().filter { it.isLetterOrDigit() }.take(6)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = 32.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        letterSpacing = 6.sp,
                    ),
                    singleLine = true,
                )
                // Continue is enabled only at exactly six characters.
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // On success the class replaces the code form on the next
                                // recomposition, and any earlier message is cleared.
                                kidsClass = api.kidsClass(classCode)
                                message = null
                            } catch (e: Exception) {
                                // A failed lookup shows the exception text and empties the code,
                                // which disables Continue until six characters are typed again. A
                                // null exception message leaves message null, so the caller's
                                // error shows instead, if there is one.
                                message = e.message
                                classCode = ""
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = classCode.length == 6,
                ) { Text(tr("Pokračovat")) }
            }

            me == null -> {
                Text(
                    tr("Třída {1} – ťukni na sebe:", inThisClass.groupName),
                    color = Slate900, fontSize = 18.sp,
                )
                // With no children, this note is shown and the grid below draws no rows, leaving
                // only the other-class button.
                if (inThisClass.children.isEmpty()) {
                    Text(
                        tr("V této třídě zatím nikdo nemá obrázkové heslo. Požádej paní učitelku nebo rodiče."),
                        color = Slate500,
                    )
                }
                // Children are laid out three per row, each tile taking a third of the width.
                inThisClass.children.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { kid ->
                            Column(
                                Modifier.weight(1f)
                                    .background(tc(0xFFFFFFFF), RoundedCornerShape(16.dp))
                                    .border(2.dp, Slate200, RoundedCornerShape(16.dp))
                                    .clickable { child = kid; pictures = emptyList(); message = null }
                                    .padding(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                UserAvatar(kid.avatar, kid.name, api, 56.dp)
                                Text(kid.name, color = Slate900, fontSize = 14.sp, textAlign = TextAlign.Center)
                            }
                        }
                        // A short last row is padded with weighted spacers so tiles keep one-third
                        // width. With four children, the second row holds one tile and two
                        // spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // Only the class is cleared; classCode keeps its value, so Continue is enabled
                // again at once.
                TextButton(onClick = { kidsClass = null; message = null }) {
                    Text(tr("Jiná třída"))
                }
            }

            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(me.avatar, me.name, api, 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(tr("Ahoj, {1}! Ťukni na své {2} obrázky:", me.name, PICTURE_COUNT), color = Slate900, fontSize = 18.sp)
                }
                PictureSlots(pictures, big = true)
                // Taps are ignored while the caller reports a sign-in in progress.
                PictureKeypad(big = true, enabled = !isLoading) { pictureId ->
                    if (pictures.size < PICTURE_COUNT) {
                        pictures = pictures + pictureId
                        if (pictures.size == PICTURE_COUNT) {
                            // onLogin runs once, when the third picture is added. The pictures
                            // stay in place afterwards, and only a new caller error or a button
                            // clears them.
                            onLogin(classCode, me.id, pictures)
                        }
                    }
                }
                if (isLoading) CircularProgressIndicator()
                Row {
                    // This clears every picked picture, not just the last one.
                    TextButton(onClick = { pictures = emptyList() }) { Text("⌫") }
                    Spacer(Modifier.weight(1f))
                    // Choosing another name returns to the avatar grid but keeps the class.
                    TextButton(onClick = { child = null; pictures = emptyList() }) { Text(tr("Jiné jméno")) }
                }
            }
        }

        // The login failure comes from the caller; an error of our own replaces it.
        (message ?: error)?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth()
                    .background(tc(0xFFFFF1F2), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                color = Rose600,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Sets, replaces or clears one child's picture password.
 */
@Composable
fun PicturePasswordSetter(api: ApiClient, childId: String, childName: String) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var pictures by remember { mutableStateOf(emptyList<String>()) }
    var message by remember { mutableStateOf<UiMessage?>(null) }

    // null clears the password, and a list sets it. The success text is built before the call. For
    // ["dog","star","cat"] it lists "🐶 ⭐ 🐱", and a key missing from PICTURES adds an empty string.
    fun save(newPassword: List<String>?) = scope.launch {
        val success = if (newPassword != null) {
            tr("Obrázkové heslo pro {1}: {2} – ukaž ho dítěti.", childName, newPassword.joinToString(" ") { PICTURES[it] ?: "" })
        } else {
            tr("Obrázkové heslo zrušeno.")
        }
        // Whatever error runAction returns replaces the previous message. The form is emptied and
        // closed only when the first value of the pair is non-null.
        val (saved, error) = runAction(success) {
            api.setPicturePassword(childId, newPassword)
        }
        message = error
        if (saved != null) {
            pictures = emptyList()
            open = false
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opening or closing the form also discards a half-picked sequence.
        OutlinedButton(onClick = { open = !open; pictures = emptyList() }, content = KidsLoginSingletons.pictureLoginText)
        if (open) {
            // The clear-password button is reachable only while the form is open.
            TextButton(onClick = { save(null) }) { Text(tr("Zrušit heslo")) }
        }
    }

    if (open) {
        Text(
            tr("Vyber {1} obrázky v pořadí, ve kterém je bude dítě ťukat.", PICTURE_COUNT),
            color = Slate500, fontSize = 13.sp,
        )
        PictureSlots(pictures, big = false)
        // The keypad keeps its default enabled state, so taps are accepted during a save too, but
        // never past PICTURE_COUNT.
        PictureKeypad(big = false) { picture ->
            if (pictures.size < PICTURE_COUNT) pictures = pictures + picture
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving is possible only with a full sequence of PICTURE_COUNT pictures.
            Button(onClick = { save(pictures) }, enabled = pictures.size == PICTURE_COUNT, content = KidsLoginSingletons.saveText)
            OutlinedButton(onClick = { pictures = emptyList() }) { Text("⌫") }
        }
    }

    // The banner is composed every time, with whatever message holds.
    MessageBanner(message)
}

/**
 * Shows, creates or rotates a class code.
 */
@Composable
fun ClassCodeRow(api: ApiClient, groupId: String, groupName: String) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var code by remember { mutableStateOf<String?>(null) }
    // A null code alone cannot tell "not fetched yet" from "fetched, no code exists", so loaded
    // keeps these two cases apart.
    var loaded by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<UiMessage?>(null) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$groupName:", fontWeight = FontWeight.Medium)
        val shownCode = code
        // There are three states: not fetched shows a reveal button, a code shows the code with a
        // rotate button, and no code shows a create button.
        if (!loaded) {
            TextButton(onClick = {
                scope.launch {
                    val (loadedCode, error) = runAction {
                        // A null from classCode gives a null code, which leads to the create
                        // button.
                        api.classCode(groupId)
                    }
                    code = loadedCode
                    // loaded becomes true only when the fetch succeeds, so a failed fetch keeps
                    // the reveal button. If the first value is null, the row then offers to create a code.
                    if (error == null) loaded = true
                    message = error
                }
            }, content = KidsLoginSingletons.showClassCodeText)
        } else if (shownCode != null) {
            Text(
                shownCode,
                color = Slate900, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 3.sp,
            )
            IconButton(onClick = { clipboard.setText(AnnotatedString(shownCode)) }) {
                Icon(Icons.Outlined.ContentCopy, "Kopírovat kód")
            }
            TextButton(onClick = {
                scope.launch {
                    val (rotated, error) = runAction {
                        api.newClassCode(groupId)
                    }
                    // code takes the first value runAction gives only when it is non-null, so a
                    // failed rotation keeps the current code.
                    if (rotated != null) code = rotated
                    message = error
                }
            }, content = KidsLoginSingletons.newCodeText)
        } else {
            Button(onClick = {
                scope.launch {
                    val (created, error) = runAction {
                        // The code string is the one that newClassCode returns.
                        api.newClassCode(groupId)
                    }
                    code = created
                    message = error
                }
            }, content = KidsLoginSingletons.createClassCodeText)
        }
    }
    MessageBanner(message)
}
