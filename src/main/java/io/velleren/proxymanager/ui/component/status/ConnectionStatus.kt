/*
 * Defines the closed set of states the connection banner can show. Each state holds a string and a
 * drawable resource, and the banner reads its text, icon and colors during composition. By default
 * a state shows its plain label with transparent colors.
 */
package io.velleren.proxymanager.ui.component.status

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import io.velleren.proxymanager.ui.ConnectionStatusBannerColors
import io.velleren.proxymanager.ui.namedColors

sealed class ConnectionStatus(
    @StringRes
    protected val textResId: Int,
    @DrawableRes
    val iconResId: Int
) {
    /**
     * The theme is read on each access, so this getter and every override that uses it must be
     * called inside composition.
     */
    @get:Composable
    protected val statusColors: ConnectionStatusBannerColors
        get() = MaterialTheme.namedColors.connectionStatusBanner

    @get:Composable
    open val text: String
        get() = stringResource(id = textResId)
    @get:Composable
    open val backgroundColor: Color
        get() = Color.Transparent
    @get:Composable
    open val onBackgroundColor: Color
        get() = Color.Transparent
}
