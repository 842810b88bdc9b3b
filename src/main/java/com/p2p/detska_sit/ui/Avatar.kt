/*
 * Renders circular user avatars in Compose: an uploaded photo fetched through the API client, a
 * preset emoji on a coloured circle, or initials. UserAvatar resolves the preset key in
 * AVATAR_PRESETS and builds one fallback, which is either the preset or the initials. When the
 * avatar has a photo URL, it hands that fallback to PrivatePhoto, which shows it until the bytes
 * are fetched and decoded, and keeps it if loading fails. Decoded bitmaps go into PhotoCache keyed
 * by URL, so later compositions for the same URL skip the request.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.AvatarDto
import com.p2p.detska_sit.i18n.tr

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The keys are the strings matched against avatar.preset, and the linked map keeps the presets in
 * the order listed.
 */
val AVATAR_PRESETS: LinkedHashMap<String, AvatarPreset> = linkedMapOf(
  "fox"     to AvatarPreset("🦊", Color(0xFFFED7AA), tr("Liška")),
  "cat"     to AvatarPreset("🐱", Color(0xFFFDE68A), tr("Kočka")),
  "owl"     to AvatarPreset("🦉", Color(0xFFDDD6FE), tr("Sova")),
  "bear"    to AvatarPreset("🐻", Color(0xFFE7D5C0), tr("Medvěd")),
  "rabbit"  to AvatarPreset("🐰", Color(0xFFFBCFE8), tr("Králík")),
  "panda"   to AvatarPreset("🐼", Color(0xFFE5E7EB), tr("Panda")),
  "frog"    to AvatarPreset("🐸", Color(0xFFBBF7D0), tr("Žába")),
  "lion"    to AvatarPreset("🦁", Color(0xFFFEF08A), tr("Lev")),
  "penguin" to AvatarPreset("🐧", Color(0xFFBFDBFE), tr("Tučňák")),
  "turtle"  to AvatarPreset("🐢", Color(0xFFA7F3D0), tr("Želva")),
  "unicorn" to AvatarPreset("🦄", Color(0xFFF5D0FE), tr("Jednorožec")),
  "dog"     to AvatarPreset("🐶", Color(0xFFFECACA), tr("Pes")),
)

/** Loads a photo through the API client into a circular image; shows the fallback until it is loaded. */
@Composable
fun PrivatePhoto(
  url: String,
  api: ApiClient,
  size: Dp,
  contentDescription: String,
  fallback: @Composable () -> Unit,
) {
  // Keyed on url so a new URL gets fresh state; seeding from the cache lets a cache hit draw on
  // the first frame.
  val entry = remember(url) { mutableStateOf(PhotoCache.get(url)) }
  LaunchedEffect(url) {
    if (entry.value != null) return@LaunchedEffect
    // A fetch or decode failure becomes null, so the fallback stays shown; only successful bitmaps
    // are cached.
    entry.value = runCatching { api.fileBytes(url).decodeToImageBitmap() }.getOrNull()
      ?.also { PhotoCache.set(url, it) }
  }
  val bmp = entry.value
  if (bmp != null) {
    Image(
      bitmap = bmp,
      contentDescription = contentDescription,
      modifier = Modifier.size(size).clip(CircleShape),
      contentScale = ContentScale.Crop,
    )
  } else {
    fallback()
  }
}

/** Circular avatar for a user — custom photo, curated preset, or initials fallback. */
@Composable
fun UserAvatar(avatar: AvatarDto, name: String, api: ApiClient, size: Dp = 40.dp) {
  // A missing or unknown preset key yields null, which selects the initials branch.
  val preset = avatar.preset?.let { AVATAR_PRESETS[it] }
  val fallback: @Composable () -> Unit = {
    if (preset != null) {
      Box(
        modifier = Modifier.size(size).clip(CircleShape).background(preset.color),
        contentAlignment = Alignment.Center,
      ) {
        // The emoji is half the diameter, e.g. 40.dp gives 20.sp.
        Text(preset.emoji, fontSize = (size.value * 0.5f).sp)
      }
    } else {
      // Example: "Jan Novák" becomes "JN"; repeated spaces give empty parts that firstOrNull
      // drops, and an empty name gives empty text.
      val initials = name.split(" ").mapNotNull { it.firstOrNull()?.toString() }
        .take(2).joinToString("").uppercase()
      Box(
        modifier = Modifier.size(size).clip(CircleShape).background(tc(0xFFE0E7FF)),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          initials,
          color = tc(0xFF4F46E5),
          fontSize = (size.value * 0.36f).sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }

  val photoUrl = avatar.photoUrl
  if (photoUrl != null) {
    // A photo URL takes precedence over the preset, which only shows while loading or after
    // failure.
    PrivatePhoto(url = photoUrl, api = api, size = size, contentDescription = name, fallback = fallback)
  } else {
    fallback()
  }
}
