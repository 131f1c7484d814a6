/*
 * Shows a message string as a rounded, full-width, clickable pill with theme message colors and
 * subtitle1 text. The caller's modifier goes on an outer Box, so outside placement stays apart
 * from the pill's clip, click handling and padding.
 */
package io.velleren.proxymanager.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.ui.namedColors

/**
 * With the default onClick the pill is still clickable and shows press feedback, but the click
 * does nothing.
 */
@Composable
fun MessageBox(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    message: String
) {
    Box(modifier = modifier) {
        // Clipping before clickable keeps the ripple inside the 24 dp corners; the pill is at
        // least 48 dp tall and grows with longer text.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .clickable { onClick() }
                .height(IntrinsicSize.Max)
                .defaultMinSize(minHeight = 48.dp)
                .fillMaxWidth()
                .background(MaterialTheme.namedColors.messageBox)
                .padding(horizontal = 18.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Padding is applied after the background, so the color fills the whole pill while the
            // text sits 18 dp in from each side and 8 dp from top and bottom.
            Text(
                text = message,
                color = MaterialTheme.namedColors.onMessageBox,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.subtitle1
            )
        }
    }
}
