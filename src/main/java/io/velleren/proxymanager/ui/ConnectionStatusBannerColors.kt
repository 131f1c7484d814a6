/*
 * Groups the banner's background and content colors for the connected and not-connected states.
 */
package io.velleren.proxymanager.ui

import androidx.compose.ui.graphics.Color

data class ConnectionStatusBannerColors(
    val connectedBackground: Color,
    val onConnectedBackground: Color,
    val notConnectedBackground: Color,
    val onNotConnectedBackground: Color,
)
