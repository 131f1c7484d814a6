/*
 * Callback that DisconnectProxy passes to presenter.disconnect; when invoked, it sets the shared
 * connected-proxy state to null.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class ClearConnectedProxyOnDisconnect(
    private val state: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
