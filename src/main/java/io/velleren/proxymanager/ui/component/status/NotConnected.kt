/*
 * Singleton state for no connection. It keeps the base class's plain localized label and draws
 * with the not-connected background and foreground colors from the theme's banner palette.
 */
package io.velleren.proxymanager.ui.component.status

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.velleren.proxymanager.R

object NotConnected : ConnectionStatus(R.string.not_connected, R.drawable.ic_disconnect) {
    override val backgroundColor: Color
        @Composable
        get() = statusColors.notConnectedBackground

    override val onBackgroundColor: Color
        @Composable
        get() = statusColors.onNotConnectedBackground
}
