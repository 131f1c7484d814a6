/*
 * Holds fixed composable lambdas for the lazy proxy list's leading and trailing items. These are a
 * 204 dp top spacer, an h1 title with 20 dp of bottom padding, and a 20 dp bottom spacer.
 */
package io.velleren.proxymanager.ui.component.proxy

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.R

internal object ComposableSingletonsProxyList {
    /**
     * Each lambda extends LazyItemScope, so it can be passed directly as a lazy list item's
     * content.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(204.dp))
    }

    /**
     * The title's padding separates the heading from the entries that follow it.
     */
    val title: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.proxy_list),
            modifier = Modifier.padding(bottom = 20.dp),
            style = MaterialTheme.typography.h1.copy(
                color = MaterialTheme.colors.onSurface,
            ),
        )
    }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
