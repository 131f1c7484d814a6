/*
 * Navigation destination content shown when there are no proxies: it renders EmptyProxyList with
 * an add action and a promo action.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.velleren.proxymanager.ui.component.page.EmptyProxyList

internal class EmptyProxyRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The add action opens the editor route without a proxy argument, and the promo action
        // goes through the activity's presenter.
        EmptyProxyList(
            onAddProxy = OpenProxyEditorAction(navController),
            onTryProduct = OpenPromoAction(activity.presenter),
        )
    }
}
