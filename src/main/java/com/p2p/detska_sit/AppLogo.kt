package com.p2p.detska_sit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.p2p.detska_sit.i18n.tr
import detskasit.app.shared.generated.resources.Res
import detskasit.app.shared.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/**
 * Exposes the logo painter on its own so other composables can draw the same drawable.
 */
@Composable
fun appLogoPainter(): Painter =
	painterResource(Res.drawable.logo)

@Composable
fun AppLogo(size: Dp, modifier: Modifier = Modifier) {
	// Crop fills the whole square before the circular clip, so a non-square logo still shows as a
	// full circle.
	Image(
		painter = appLogoPainter(),
		contentDescription = tr("Logo Bezpečná síť"),
		modifier = modifier
			.size(size)
			.clip(CircleShape),
		contentScale = ContentScale.Crop,
	)
}
