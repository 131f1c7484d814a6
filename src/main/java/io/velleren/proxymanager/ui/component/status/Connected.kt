/*
 * Connected state for the status banner: shows the localized label followed by the address, with
 * colors taken from the theme's connection banner palette.
 */
package io.velleren.proxymanager.ui.component.status

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import io.velleren.proxymanager.R

class Connected(
    private val address: String
) : ConnectionStatus(R.string.connected_to, R.drawable.ic_connect) {
    /**
     * Label and address are joined with one space, so an empty address leaves a trailing space
     * after the label.
     */
    override val text: String
        @Composable
        get() = "${stringResource(id = textResId)} $address"

    override val backgroundColor: Color
        @Composable
        get() = statusColors.connectedBackground

    override val onBackgroundColor: Color
        @Composable
        get() = statusColors.onConnectedBackground
}
