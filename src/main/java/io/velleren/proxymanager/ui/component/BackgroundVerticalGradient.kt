/*
 * Draws a box with no content whose background fades from transparent at the top to the theme
 * background color at the bottom, so its size comes only from the caller's modifier.
 */
package io.velleren.proxymanager.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
fun BackgroundVerticalGradient(
    modifier: Modifier = Modifier
) {

    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    0.00f to Color.Transparent,
                    1.00f to MaterialTheme.colors.background
                )
            )
    )
}
