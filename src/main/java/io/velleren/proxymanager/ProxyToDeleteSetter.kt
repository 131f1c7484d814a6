/*
 * Stores the proxy chosen for deletion in shared state; nothing is deleted here, the choice is
 * only recorded.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class ProxyToDeleteSetter(
    private val state: MutableState<Proxy?>,
) : (Proxy) -> Unit {
    override fun invoke(proxy: Proxy) {
        state.value = proxy
    }
}
