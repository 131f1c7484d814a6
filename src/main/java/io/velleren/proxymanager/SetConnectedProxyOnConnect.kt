/*
 * Connect-success callback that records the proxy it was built with as the shared connected proxy.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class SetConnectedProxyOnConnect(
    private val proxy: Proxy,
    private val state: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        state.value = proxy
    }
}
