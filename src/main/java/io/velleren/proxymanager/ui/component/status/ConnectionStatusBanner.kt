/*
 * Draws a full-width strip 28 dp tall for a ConnectionStatus. The status's background color fills
 * the strip. An icon and caption text sit centered in a row and are both tinted with the status's
 * foreground color. Every value comes from the status's composable getters.
 */
package io.velleren.proxymanager.ui.component.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun ConnectionStatusBanner(status: ConnectionStatus, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(color = status.backgroundColor)
            .fillMaxWidth()
            .height(28.dp)
    ) {
        // The row is centered in the box. Its content is aligned to the top, but the text
        // overrides that and centers itself vertically against the icon.
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Decorative, with a null contentDescription, so accessibility services read only the
            // text. Padding is applied after size, so the 6 dp end gap falls inside the 18 dp box
            // and leaves the glyph 12 dp wide.
            Icon(
                painter = painterResource(id = status.iconResId),
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 6.dp),
                tint = status.onBackgroundColor
            )
            Text(
                text = status.text,
                modifier = Modifier.align(alignment = Alignment.CenterVertically),
                color = status.onBackgroundColor,
                style = MaterialTheme.typography.caption
            )
        }
    }
}
