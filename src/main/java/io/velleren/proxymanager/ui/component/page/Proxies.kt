/*
 * Renders the proxy list screen as a column: a logo header with an optional add button, a
 * connection status banner, and a box that stacks the proxy list under an animated connection info
 * panel. The nullable connectedProxy drives everything: the banner text, the panel's colour and
 * vertical offset, and the panel's name and flag. User actions go straight out through the
 * callback parameters, and the screen keeps only the panel's measured height as local state.
 */
package io.velleren.proxymanager.ui.component.page

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.Analytics
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.component.ConnectionInfo
import io.velleren.proxymanager.ui.component.LogoHeader
import io.velleren.proxymanager.ui.component.button.SecondaryButton
import io.velleren.proxymanager.ui.component.proxy.ProxyList
import io.velleren.proxymanager.ui.component.status.Connected
import io.velleren.proxymanager.ui.component.status.ConnectionStatus
import io.velleren.proxymanager.ui.component.status.ConnectionStatusBanner
import io.velleren.proxymanager.ui.component.status.NotConnected
import io.velleren.proxymanager.ui.namedColors

@Composable
fun Proxies(
    proxies: List<Proxy>,
    connectedProxy: Proxy? = null,
    onAddNew: () -> Unit,
    onEdit: (proxy: Proxy) -> Unit,
    onDelete: (proxy: Proxy) -> Unit,
    onConnect: (proxy: Proxy) -> Unit,
    onDisconnect: (proxy: Proxy) -> Unit,
) {
    // Logged once per visit; Analytics keeps recomposition from logging it again.
    Analytics.trackScreenView("Proxy List")

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // zIndex 50 draws the header above its sibling Box, so the info panel, when shifted
        // upward, passes beneath it.
        Box(Modifier.fillMaxWidth().zIndex(50f)) {
            LogoHeader()

            // With two or fewer proxies the header shows no button, but onAddNew is still passed
            // to ProxyList.
            if (proxies.size > 2) {
                SecondaryButton.Small(
                    modifier = Modifier
                        .padding(end = 32.dp)
                        .align(Alignment.CenterEnd),
                    text = stringResource(R.string.add_new),
                    onClick = onAddNew
                )
            }
        }
        val status: ConnectionStatus =
            if (connectedProxy != null) {
                Connected("${connectedProxy.address}:${connectedProxy.port}")
            } else NotConnected
        // Same zIndex as the header, so the sliding panel is drawn under the banner too.
        ConnectionStatusBanner(status, Modifier.zIndex(50f))
        Box(Modifier.fillMaxSize()) {
            ProxyList(
                Modifier.padding(horizontal = 32.dp),
                proxies,
                connectedProxy,
                onAddNew,
                onConnect,
                onDisconnect,
                onEdit,
                onDelete
            )

            // The state is the proxy itself. Switching between two connected proxies changes the
            // state, but both targets are equal, so nothing visibly moves.
            val transition = updateTransition(connectedProxy, label = "Connection Info")
            // Fades over 300 ms between the theme background (disconnected) and the connectionInfo
            // colour (connected).
            val connectionColor by transition.animateColor(
                transitionSpec = { tween(300) },
                label = "Connection color",
                targetValueByState = {
                    if (it == null) MaterialTheme.colors.background else MaterialTheme.namedColors.connectionInfo
                }
            )
            // 200.dp is only a guess used until the first measurement. Writing the measured value
            // recomposes and updates the offset target.
            var connectionInfoHeight by remember { mutableStateOf(200.dp) }
            // Slide the info panel up by its own measured height when disconnected
            val connectionOffset by transition.animateDp(
                transitionSpec = { tween(300) },
                label = "Connection offset",
                targetValueByState = {
                    if (it == null) -connectionInfoHeight else 0.dp
                }
            )
            // Read here because the onSizeChanged lambda below is not composable. For example, 360
            // px at density 3 becomes 120.dp.
            val density = LocalDensity.current
            // The panel stays composed while disconnected and is only moved out of view. The null
            // fallbacks give an empty name, and isVelleren("") is false.
            ConnectionInfo(
                Modifier
                    .offset(y = connectionOffset)
                    .background(connectionColor)
                    .onSizeChanged { size ->
                        connectionInfoHeight = density.run { size.height.toDp() }
                    },
                name = connectedProxy?.name ?: "",
                isVelleren = isVelleren(connectedProxy?.address ?: ""),
                color = MaterialTheme.namedColors.connectionInfo
            ) {
                // Passes the proxy that is connected at click time; does nothing when none is
                // connected.
                connectedProxy?.let { onDisconnect(it) }
            }

        }
    }
}

/**
 * Matches the bare domain or any subdomain; a name like "notvelleren.io" fails because the suffix
 * check needs the leading dot.
 */
private fun isVelleren(address: String): Boolean = address.endsWith(".velleren.io") || address == "velleren.io"
