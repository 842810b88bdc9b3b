/*
 * Draws a full-screen launch view with the app logo and a translated title centred on an
 * indigo-to-violet vertical gradient, and a version label pinned to the bottom. The composable
 * keeps no state and takes no parameters.
 */
package com.p2p.detska_sit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.SystemBarsAppearance

/**
 * 1_500L milliseconds is 1.5 seconds.
 */
const val SPLASH_MS = 1_500L

@Composable
fun SplashScreen() {
    // Asks for light system-bar content to match the white text drawn over the dark gradient.
    SystemBarsAppearance(lightContent = true)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF4F46E5), Color(0xFF7C3AED))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The Box's Center alignment centres this group, and spacedBy puts a 16 dp gap between the
        // logo and the title.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The white rounded background keeps the logo visible against the gradient.
            AppLogo(
                size = 128.dp,
                modifier = Modifier.background(Color.White, MaterialTheme.shapes.extraLarge)
            )
            Text(
                tr("Bezpečná síť"),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // This sits outside the Column so it aligns to the bottom of the screen. The safe-drawing
        // insets are applied before the extra 32 dp, so the label clears system bars such as the
        // navigation bar.
        Text(
            text = "v1.2.10",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(bottom = 32.dp),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 14.sp
        )
    }
}
