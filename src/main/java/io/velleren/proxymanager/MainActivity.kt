/*
 * Hosts the app's Compose screen and connects it to a MainPresenter, ProxyService and the
 * notification permission prompt. onCreate applies the theme and soft-keyboard resizing, starts
 * the IME tracker and analytics, then asks the presenter for the proxies and sets content only
 * once they arrive. Content keeps the proxy list, the connected proxy, a pending deletion and a
 * toast message as remembered state, shared by the navigation routes, the delete dialog and the
 * message box. The permission launcher is registered in onCreate so later requests can reuse it.
 */
package io.velleren.proxymanager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.velleren.proxy.ProxyService
import io.velleren.proxymanager.ui.component.MessageBox
import io.velleren.proxymanager.ui.component.page.Proxy

class MainActivity : ComponentActivity() {

  /**
   * Content sets this trigger's action to clear the toast message, and calls trigger() while the
   * message box is shown.
   */
  private val messageTrigger = ResetableTimedTrigger(5000L)
  lateinit var presenter: MainPresenter

  /**
   * Holds the callback of the latest permission request so the launcher's asynchronous result can
   * run it; a newer request replaces an older one.
   */
  private var requestPushNotificationPermissionCallback: (() -> Unit)? = null
  private lateinit var activityResultLauncher: ActivityResultLauncher<String>

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the theme applies to the window the activity creates.
    setTheme(R.style.Theme_App)

    super.onCreate(savedInstanceState)

    resizeViewForSoftInput()

    ImeVisibilityTracker.init(this.window.decorView)
    Analytics.init()

    presenter = MainPresenter(this)

    // Content is set only from this callback, so nothing is shown until the proxies are delivered.
    presenter.loadProxies { proxies ->
      setContent { ThemedContent(this, proxies)() }
    }

    // registerForActivityResult must be called before the activity is started, so it happens here
    // rather than at the first request.
    preparePushNotificationPermissionRequest()
  }

  private fun resizeViewForSoftInput() {
    // API 30 and up use setDecorFitsSystemWindows; older versions fall back to the deprecated
    // adjust-resize soft input mode.
    if (Build.VERSION.SDK_INT >= 30) {
      window.setDecorFitsSystemWindows(true)
    } else {
      @Suppress("DEPRECATION")
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
  }

  @Suppress("MemberVisibilityCanBePrivate")
  @Composable
  internal fun Content(proxies: List<Proxy>) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      val navController: NavHostController = rememberNavController()

      // remember keeps the first list passed in, so routes must update proxyListState directly.
      val proxyListState = remember { mutableStateOf(proxies) }
      val connectedProxy =
          remember {
            // Picks the proxy whose id equals ProxyService.proxyId at first composition; null if
            // none matches or the list is empty.
            mutableStateOf(proxyListState.value.firstOrNull { it.id == ProxyService.proxyId })
          }
      // A non-null value shows the delete dialog below; setting it back to null hides it.
      val proxyToDelete: MutableState<Proxy?> = remember { mutableStateOf(null) }

      val toastMessage: MutableState<String?> = remember { mutableStateOf(null) }

      // Reassigned on each recomposition so the trigger clears the current toastMessage state.
      messageTrigger.action = { toastMessage.value = null }

      val density = LocalDensity.current
      val config = LocalConfiguration.current
      // Slide distance for the editor transitions; for example, 360 dp at density 3.0 gives 1080
      // px.
      val screenWidthPx = with(density) { config.screenWidthDp.dp.toPx() }.toInt()

      NavHost(navController, startDestination = presenter.startDestination) {
        composable("empty-proxy-list") { EmptyProxyRoute(this@MainActivity, navController)(this, it) }

        composable("proxy-list") {
          ProxyListRoute(
              proxies = proxyListState,
              connectedProxy = connectedProxy,
              navController = navController,
              proxyToDelete = proxyToDelete,
              activity = this@MainActivity)(this, it)
        }

        composable(
            route = "proxy-editor?proxy={proxy}",
            arguments = listOf(navArgument("proxy") { ProxyNavArgument(this) }),
            enterTransition = { SlideInEnterTransition(screenWidthPx)(this) },
            exitTransition = { SlideOutExitTransition(screenWidthPx)(this) },
            popEnterTransition = { SlideInPopEnterTransition(screenWidthPx)(this) },
            popExitTransition = { SlideOutTransition(screenWidthPx)(this) }) {
              ProxyEditorRoute(
                  this@MainActivity, navController, proxyListState, toastMessage)(this, it, currentComposer, 0)
            }
      }

      // Fades in or out over 350 ms whenever proxyToDelete switches between null and non-null.
      AnimatedVisibility(
          visible = proxyToDelete.value != null,
          enter = fadeIn(tween(350)),
          exit = fadeOut(tween(350))) {
            DeleteProxyDialogContent(
                proxyToDelete, this@MainActivity, navController, proxyListState, toastMessage)(this)
          }

      AnimatedVisibility(
          modifier =
              Modifier
                  .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                  .align(Alignment.BottomCenter),
          visible = toastMessage.value != null,
          enter = fadeIn(tween(350)),
          exit = fadeOut(tween(350))) {
            // The empty-string fallback covers the fade-out, when toastMessage is already null but
            // the box is still drawn.
            MessageBox(
                onClick = { toastMessage.value = null },
                message = toastMessage.value ?: "")
            // Called during composition, so each recomposition of the visible box calls trigger()
            // again.
            messageTrigger.trigger()
          }
    }
  }

  private fun preparePushNotificationPermissionRequest() {
    activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
          // Runs the stored callback whether the permission was granted or denied.
          requestPushNotificationPermissionCallback?.invoke()
        }
  }

  internal fun requestPushNotificationPermissions(callback: () -> Unit) {
    // Below Android 13 no runtime permission is needed to post notifications, so the callback runs
    // at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPushNotificationPermissionCallback = callback

      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
          PackageManager.PERMISSION_GRANTED) {
        activityResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      } else {
        callback.invoke()
      }
    } else {
      callback.invoke()
    }
  }

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // When ProxyService reports that it handled the result, the default handling is skipped.
    if (ProxyService.handleActivityResult(this, requestCode, resultCode, data)) return

    super.onActivityResult(requestCode, resultCode, data)
  }
}
