/*
 * Draws the scrolling proxy screen: a top gap, a heading, one ProxyItem row per proxy, an "add new
 * proxy" card and a bottom gap, all in one LazyColumn. Each row reports taps as an Action, which
 * is routed to the matching callback with that row's proxy. The caller owns all state and passes
 * in the list and the connected proxy.
 */
package io.velleren.proxymanager.ui.component.proxy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.component.page.Proxy
import io.velleren.proxymanager.ui.namedColors

/**
 * A row counts as connected only when its id equals connectedProxy's id, so a connected proxy with
 * edited fields still matches; with null, no row is connected.
 */
@Composable
fun ProxyList(
    modifier: Modifier = Modifier,
    proxies: List<Proxy>,
    connectedProxy: Proxy? = null,
    onAdd: () -> Unit,
    onConnect: (Proxy) -> Unit,
    onDisconnect: (Proxy) -> Unit,
    onEdit: (Proxy) -> Unit,
    onDelete: (Proxy) -> Unit,
) {
    // The 12.dp spacing also applies around the spacer items, so the heading sits 30 + 12 = 42.dp
    // below the top.
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Spacer(modifier = Modifier.height(30.dp)) }

        item {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 16.dp),
            ) {
                HowItWorks()
            }
        }

        // The address shown joins host and port, e.g. "a.velleren.io" and 8080 give
        // "a.velleren.io:8080", while isVelleren is given only the host without the port.
        items(proxies) { proxy ->
            ProxyItem(
                name = proxy.name,
                address = "${proxy.address}:${proxy.port}",
                isVelleren = isVelleren(proxy.address),
                isConnected = connectedProxy != null && connectedProxy.id == proxy.id,
                onAction = remember(proxy, onConnect, onDisconnect, onEdit, onDelete) {
                    { action ->
                        when (action) {
                            // remember rebuilds this handler only when the proxy or one of the
                            // four callbacks changes, so otherwise ProxyItem receives the same
                            // lambda across recompositions.
                            Action.CLICK -> onConnect(proxy)
                            Action.DISCONNECT -> onDisconnect(proxy)
                            Action.EDIT -> onEdit(proxy)
                            Action.DELETE -> onDelete(proxy)
                        }
                    }
                },
            )
        }

        // The add card comes after all proxy rows, so with an empty list it directly follows the
        // heading.
        item {
            // The shadow is drawn before the background. The clip is applied before clickable, so
            // the press ripple stays inside the 5.dp rounded corners.
            Row(
                modifier = Modifier
                    .shadow(elevation = 15.dp, shape = RoundedCornerShape(5.dp))
                    .background(
                        color = MaterialTheme.namedColors.proxyCard,
                        shape = RoundedCornerShape(5.dp),
                    )
                    .fillMaxSize()
                    .defaultMinSize(minHeight = 75.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .clickable(onClick = onAdd),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it already names the
                // action.
                Icon(
                    painter = painterResource(R.drawable.ic_plus),
                    contentDescription = null,
                    tint = MaterialTheme.colors.onSurface,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.add_new_proxy),
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.subtitle1,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The final gap is also separated from the add card by the 12.dp list spacing.
        item { Spacer(modifier = Modifier.height(33.dp)) }
    }
}

// True for the velleren.io host itself and any of its subdomains.
internal fun isVelleren(address: String): Boolean =
    address.endsWith(".velleren.io") || address == "velleren.io"

/**
 * Heading above the proxy rows.
 */
@Composable
internal fun HowItWorks() {
    // The text colour is set by copying the h1 style, so the theme's typography is kept and only
    // its colour changes.
    Text(
        text = stringResource(R.string.proxy_list),
        style = MaterialTheme.typography.h1.copy(color = MaterialTheme.colors.onSurface),
    )
}
