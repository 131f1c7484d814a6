/*
 * Callback that cancels a pending deletion by setting the shared proxyToDelete state back to null.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState
import io.velleren.proxymanager.ui.component.page.Proxy

internal class ClearProxyToDelete(private val proxyToDelete: MutableState<Proxy?>) :
    () -> Unit {
    override fun invoke() {
        proxyToDelete.value = null
    }
}
