/*
 * Composable function object that calls the activity's Content with the stored proxy list, inside
 * AppTheme called with false.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.Composable
import io.velleren.proxymanager.ui.AppTheme
import io.velleren.proxymanager.ui.component.page.Proxy

internal class ThemedContent(
    private val activity: MainActivity,
    private val list: List<Proxy>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        AppTheme(false) {
            // Passes the proxy list through unchanged.
            activity.Content(list)
        }
    }
}
