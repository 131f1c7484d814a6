package io.velleren.proxymanager

import androidx.navigation.NavHostController

class NavigateToProxyEditor(private val navController: NavHostController) : () -> Unit {

  override fun invoke() {
    // The editor opens with no proxy argument, so the editor gets the argument's default.
    navController.navigate("proxy-editor")
  }
}
