package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

/**
 * Disconnect callback for a connection: the tunnel failed or was stopped; it clears the connected
 * proxy just as a general error does.
 */
internal class ClearConnectedProxyOnFailure(
    private val state: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
