/*
 * Draws a 56 dp tall, full-width header strip in the theme background color, with the horizontal
 * logo image placed at its left.
 */
package io.velleren.proxymanager.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.R

@Composable
fun LogoHeader() {
    // The Box only fixes the strip's size and color; the image inside is positioned by its own
    // align modifier.
    Box(
        modifier = Modifier
            .height(56.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colors.background)
    ) {
        // CenterStart centers the 27 dp image vertically in the 56 dp strip, leaving 14.5 dp above
        // and below, and the padding keeps it 32 dp from the left edge; a null content description
        // marks it as decorative.
        Image(
            painter = painterResource(R.drawable.logo_horizontal),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 32.dp)
                .height(27.dp)
                .align(Alignment.CenterStart)
        )
    }
}
