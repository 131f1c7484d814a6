package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

/**
 * Authentication-failure callback; it clears the connected proxy just as a general error does.
 */
internal class ClearConnectedProxyOnFailure(
    private val state: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
