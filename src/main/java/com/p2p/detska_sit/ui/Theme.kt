/*
 * Sets up the app's theming. BezpecnaSitTheme picks a Material color scheme for an AppTheme and
 * publishes that theme through LocalAppTheme, so tc can swap fixed light-mode ARGB values for
 * their counterparts in the DARK or COLORFUL table where they are used. resolveTheme turns a
 * stored picker key from THEME_OPTIONS into an AppTheme and falls back to the system dark-mode
 * setting for "system", null or any unknown key. Call tc only inside BezpecnaSitTheme's content,
 * because outside it LocalAppTheme yields LIGHT and every color passes through unchanged.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.p2p.detska_sit.i18n.tr

/**
 * Static local: a new provided value recomposes the whole subtree under the provider instead of
 * tracking individual readers, and LIGHT is the default when no provider is above.
 */
val LocalAppTheme: ProvidableCompositionLocal<AppTheme> = staticCompositionLocalOf { AppTheme.LIGHT }

// Theme picker options: key -> label
val THEME_OPTIONS = listOf(
    "system" to tr("Podle systému"),
    "light" to tr("Světlý"),
    "dark" to tr("Tmavý"),
    "colorful" to tr("Barevný"),
)

/** Remaps a hardcoded light-mode color to the corresponding color of the dark palette. */
private val DARK = mapOf(
    0xFFFFFFFFL to 0xFF111827L,
    0xFFF8FAFCL to 0xFF0B1120L,
    0xFFF1F5F9L to 0xFF1E293BL,
    0xFFE2E8F0L to 0xFF334155L,
    0xFFE5E7EBL to 0xFF334155L,
    0xFFCBD5E1L to 0xFF475569L,
    0xFF94A3B8L to 0xFF64748BL,
    0xFF64748BL to 0xFF94A3B8L,
    0xFF475569L to 0xFFCBD5E1L,
    0xFF334155L to 0xFFE2E8F0L,
    0xFF1E293BL to 0xFFF1F5F9L,
    0xFF0F172AL to 0xFFF8FAFCL,
    0xFF4F46E5L to 0xFFA5B4FCL,
    0xFFE11D48L to 0xFFFB7185L,
    0xFF6D28D9L to 0xFFC4B5FDL,
    0xFFEEF2FFL to 0xFF1E1B4BL,
    0xFFE0E7FFL to 0xFF312E81L,
    0xFFC7D2FEL to 0xFF3730A3L,
    0xFF312E81L to 0xFFE0E7FFL,
    0xFF4338CAL to 0xFFA5B4FCL,
    0xFF3730A3L to 0xFFC7D2FEL,
    0xFFDDD6FEL to 0xFF4C1D95L,
    0xFFF5D0FEL to 0xFF701A75L,
    0xFFBFDBFEL to 0xFF1E3A8AL,
    0xFFFFF1F2L to 0xFF2A0A12L,
    0xFFFFF7F8L to 0xFF2A0A12L,
    0xFFFECACAL to 0xFF7F1D1DL,
    0xFFFBCFE8L to 0xFF831843L,
    0xFF9F1239L to 0xFFFECDD3L,
    0xFFFFFBEBL to 0xFF2B1A03L,
    0xFFFEF3C7L to 0xFF451A03L,
    0xFFFDE68AL to 0xFF78350FL,
    0xFFFEF08AL to 0xFF713F12L,
    0xFF92400EL to 0xFFFDE68AL,
    0xFF78350FL to 0xFFFEF3C7L,
    0xFFB45309L to 0xFFFCD34DL,
    0xFFFFEDD5L to 0xFF431407L,
    0xFFFED7AAL to 0xFF7C2D12L,
    0xFFC2410CL to 0xFFFDBA74L,
    0xFFE7D5C0L to 0xFF57442FL,
    0xFFECFDF5L to 0xFF022C22L,
    0xFFA7F3D0L to 0xFF065F46L,
    0xFFBBF7D0L to 0xFF14532DL,
    0xFF047857L to 0xFF6EE7B7L,
    0xFF065F46L to 0xFFA7F3D0L,
)

/** Remaps a hardcoded light-mode color to its counterpart in the colorful palette. */
private val COLORFUL = mapOf(
    0xFF4F46E5L to 0xFFC026D3L,
    0xFF818CF8L to 0xFFE879F9L,
    0xFFEEF2FFL to 0xFFFDF4FFL,
    0xFFE0E7FFL to 0xFFFAE8FFL,
    0xFFC7D2FEL to 0xFFF5D0FEL,
    0xFF312E81L to 0xFF701A75L,
    0xFF4338CAL to 0xFFA21CAFL,
    0xFF3730A3L to 0xFF86198FL,
    0xFFF8FAFCL to 0xFFFFF7EDL,
)

/** Swap a hardcoded light color for its dark/colorful twin (no-op in LIGHT mode). */
@Composable
fun tc(argb: Long): Color = Color(
    when (LocalAppTheme.current) {
        // Lookup is by exact Long value, so a color whose alpha byte differs from the key is
        // returned unchanged, as is any color missing from the table. For example, 0xFFFFFFFF
        // becomes 0xFF111827.
        AppTheme.DARK -> DARK[argb] ?: argb
        // This table has far fewer entries than DARK, so most colors that DARK remaps stay as they
        // are in colorful mode.
        AppTheme.COLORFUL -> COLORFUL[argb] ?: argb
        // Light mode uses the value exactly as given.
        AppTheme.LIGHT -> argb
    }
)

/** Resolves the effective theme from a stored key (system/light/dark/colorful). */
@Composable
fun resolveTheme(choice: String?): AppTheme = when (choice) {
    "light" -> AppTheme.LIGHT
    "dark" -> AppTheme.DARK
    "colorful" -> AppTheme.COLORFUL
    else -> if (isSystemInDarkTheme()) AppTheme.DARK else AppTheme.LIGHT
}

@Composable
fun BezpecnaSitTheme(theme: AppTheme, content: @Composable () -> Unit) {
    // Each branch sets only the listed roles, and every other role keeps the defaults of
    // darkColorScheme or lightColorScheme.
    val colorScheme = when (theme) {
        AppTheme.DARK -> darkColorScheme(
            primary = Color(0xFF818CF8), onPrimary = Color(0xFF0B1120), secondary = Color(0xFF94A3B8),
            background = Color(0xFF0B1120), onBackground = Color(0xFFF1F5F9), surface = Color(0xFF0B1120),
            onSurface = Color(0xFFF1F5F9), surfaceVariant = Color(0xFF1E293B), onSurfaceVariant = Color(0xFFCBD5E1),
            outline = Color(0xFF475569)
        )
        AppTheme.LIGHT -> lightColorScheme(
            primary = Color(0xFF4F46E5), onPrimary = Color.White, secondary = Color(0xFF64748B),
            background = Color.White, surface = Color(0xFFF8FAFC)
        )
        // Built on lightColorScheme, so the unlisted roles, onBackground among them, are light
        // defaults, and background and surface share one value.
        AppTheme.COLORFUL -> lightColorScheme(
            primary = Color(0xFFC026D3), onPrimary = Color.White, secondary = Color(0xFF0EA5E9),
            secondaryContainer = Color(0xFFFAE8FF), background = Color(0xFFFFF7ED), surface = Color(0xFFFFF7ED)
        )
    }
    // Provided outside MaterialTheme so that tc calls anywhere inside content read the same theme
    // this scheme was chosen for.
    CompositionLocalProvider(LocalAppTheme provides theme) {
        MaterialTheme(colorScheme = colorScheme) {
            // Text and icons without an explicit color take onBackground. For LIGHT and COLORFUL
            // this is the lightColorScheme default, because those branches do not set it.
            CompositionLocalProvider(
                LocalContentColor provides colorScheme.onBackground,
                content = content
            )
        }
    }
}
