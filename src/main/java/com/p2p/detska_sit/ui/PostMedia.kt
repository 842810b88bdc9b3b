package com.p2p.detska_sit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.LinkPreview
import com.p2p.detska_sit.api.PostDocument
import com.p2p.detska_sit.api.PostImage
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.PickedImage
import com.p2p.detska_sit.platform.openDocument
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Loads an image through the API client and decodes it, keeping decoded
 * images in PhotoCache so they are fetched only once.
 */
@Composable
internal fun rememberPrivateImage(url: String, api: ApiClient): ImageBitmap? {
    // Keyed on url so a different url starts from a fresh state. Seeding from PhotoCache lets a
    // cached image show on the first frame with no spinner.
    val bitmap = remember(url) { mutableStateOf(PhotoCache.get(url)) }
    LaunchedEffect(url) {
        // Cache hit: nothing to fetch.
        if (bitmap.value != null) return@LaunchedEffect
        // Any failure in fetching or decoding leaves the bitmap null, so the caller keeps showing
        // its placeholder. Only successful decodes go into PhotoCache, so a failed url is fetched
        // again when this is next composed afresh.
        bitmap.value = runCatching { api.fileBytes(url).decodeToImageBitmap() }
            .getOrNull()
            ?.also { PhotoCache.set(url, it) }
    }
    return bitmap.value
}

@Composable
fun PostImageView(image: PostImage, api: ApiClient) {
    val bitmap = rememberPrivateImage(image.url, api)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = tr("Obrázek v příspěvku"),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .background(tc(0xFFF1F5F9), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
        // The moderation note is shown below the image whether or not the image has loaded.
        if (image.held) {
            Text(
                "⏳ " + tr("Obrázek čeká na kontrolu moderátorem – ostatní ho zatím nevidí."),
                color = tc(0xFFB45309),
                fontSize = 12.sp,
            )
        }
    }
}

/** Image on top, site + title + description below, whole card opens the URL. */
@Composable
fun LinkPreviewCard(preview: LinkPreview, api: ApiClient?) {
    val uriHandler = LocalUriHandler.current
    // With no api client or no image URL, nothing is loaded and the card shows only its text part.
    val image = preview.imageUrl?.let { url ->
        api?.let { rememberPrivateImage(url, it) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Slate200, RoundedCornerShape(12.dp))
            .background(tc(0xFFF8FAFC))
            .clickable { runCatching { uriHandler.openUri(preview.url) } },
    ) {
        if (image != null) {
            androidx.compose.foundation.Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Falls back to the raw URL when the preview has no site name, so this line is never
            // empty.
            Text(
                "↗ " + (preview.site ?: preview.url),
                color = Slate500,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            preview.title?.let {
                Text(it, color = Slate900, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            preview.description?.let {
                Text(it, color = tc(0xFF475569), fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            }
        }
    }
}

/**
 * Thumbnail of a picked photo with an × button that removes it.
 */
@Composable
fun PickedImageThumb(image: PickedImage, onRemove: () -> Unit) {
    // Decoded once per picked image rather than on every recomposition. Bytes that fail to decode
    // leave only the remove button visible.
    val bitmap = remember(image) {
        runCatching { image.bytes.decodeToImageBitmap() }.getOrNull()
    }
    Box(contentAlignment = Alignment.TopStart) {
        if (bitmap != null) {
            androidx.compose.foundation.Image(
                bitmap = bitmap,
                contentDescription = tr("Náhled obrázku"),
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(28.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.9f))
                .clickable(onClick = onRemove)
                .semantics { contentDescription = "×" },
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color(0xFF0F172A), fontSize = 14.sp)
        }
    }
}

/**
 * Paper-plane send glyph drawn on a canvas.
 */
@Composable
fun SendIcon(color: Color, size: Dp = 22.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val path = Path().apply {
            // Points are fractions of the canvas, so the glyph scales with size. At 22 dp the tip
            // sits at about (20.9, 11) and the inner notch at about (12.8, 11). The last three
            // points cut a notch into the back edge.
            moveTo(this@Canvas.size.width * 0.08f, this@Canvas.size.height * 0.12f)
            lineTo(this@Canvas.size.width * 0.95f, this@Canvas.size.height * 0.5f)
            lineTo(this@Canvas.size.width * 0.08f, this@Canvas.size.height * 0.88f)
            lineTo(this@Canvas.size.width * 0.20f, this@Canvas.size.height * 0.55f)
            lineTo(this@Canvas.size.width * 0.58f, this@Canvas.size.height * 0.5f)
            lineTo(this@Canvas.size.width * 0.20f, this@Canvas.size.height * 0.45f)
            close()
        }
        drawPath(path, color)
    }
}

// ---------------------------------------------------------------------------
// Documents
// ---------------------------------------------------------------------------

/** Human-readable size: MB with one decimal, otherwise whole kB (at least 1). */
private fun fileSize(bytes: Long): String {
    // The result truncates rather than rounds. For example, 1_572_864 bytes gives tenth = 15,
    // shown as "1.5 MB", and 1_677_721 bytes gives 15 as well. Below 1 MB, 500 bytes shows as "1
    // kB" and 2047 bytes as "1 kB".
    val mb = 1024 * 1024
    return if (bytes >= mb) {
        val tenth = (bytes * 10 / 1024 / 1024)
        "${tenth / 10.0} MB"
    } else {
        "${maxOf(1, bytes / 1024)} kB"
    }
}

/**
 * Shared PDF attachment row: a red "PDF" tile, the file name, the file size
 * and a trailing slot.
 */
@Composable
private fun DocumentRow(
    name: String,
    size: Long,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Slate200, RoundedCornerShape(12.dp))
            .background(tc(0xFFF8FAFC))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp, 48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFFFE4E6)),
            contentAlignment = Alignment.Center,
        ) {
            Text("PDF", color = Color(0xFFBE123C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // Weight lets the name take the remaining width, so the trailing slot keeps its own size
        // and long names wrap or ellipsize instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = Slate900,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text("PDF · ${fileSize(size)}", color = Slate500, fontSize = 12.sp)
        }
        trailing()
    }
}

/** A document attached to a post; tapping the row opens it. */
@Composable
fun PostDocumentView(doc: PostDocument, api: ApiClient) {
    val scope = rememberCoroutineScope()
    var opening by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DocumentRow(
            name = doc.name,
            size = doc.size,
            modifier = Modifier.clickable {
                // Ignores taps while a download is running, so one row never opens the same
                // document twice at once. Each new attempt clears the previous error.
                if (!opening) scope.launch {
                    opening = true
                    error = null
                    // openDocument returns null on success and a message to show on failure.
                    val failure = openDocument(api.fileBytes(doc.url), doc.name)
                    if (failure != null) {
                        error = failure
                    }
                    // Reset after either outcome so the row can be tapped again.
                    opening = false
                }
            },
            trailing = {
                if (opening) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(tr("otevřít"), color = tc(0xFF4F46E5), fontSize = 14.sp)
                }
            },
        )
        error?.let {
            Text(
                it,
                color = tc(0xFFB45309),
                fontSize = 12.sp,
            )
        }
    }
}

/** A PDF that the user picked but has not sent yet, with a remove button. */
@Composable
fun PickedDocumentRow(doc: PickedImage, onRemove: () -> Unit) {
    DocumentRow(
        name = doc.fileName ?: "dokument.pdf",
        size = doc.bytes.size.toLong(),
        trailing = {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove)
                    .semantics { contentDescription = tr("Odebrat dokument") },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = Slate500, fontSize = 16.sp)
            }
        },
    )
}
