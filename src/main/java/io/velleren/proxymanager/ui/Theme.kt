/*
 * Picks a light or dark NamedColors set from darkTheme, passes its material palette to
 * MaterialTheme, and exposes the whole set through a composition local that namedColors reads.
 */
package io.velleren.proxymanager.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The default applies only outside any AppTheme, so namedColors then yields the light colors.
 */
private val LocalColors = staticCompositionLocalOf { getLightColors() }

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {

    val colors = if (darkTheme) getDarkColors() else getLightColors()

    CompositionLocalProvider(
        LocalColors provides colors,
    ) {
        MaterialTheme(
            colors = colors.material,
            typography = appTypography,
            content = content,
        )
    }
}

val MaterialTheme.namedColors: NamedColors
    @Composable
    get() = LocalColors.current
