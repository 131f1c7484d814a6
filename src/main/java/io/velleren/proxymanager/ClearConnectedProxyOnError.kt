/*
 * Callback that ConnectProxyAction passes as onFail; when invoked, it resets the shared
 * connected-proxy state to null.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class ClearConnectedProxyOnError(
    private val state: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
