/*
 * Shared by the tests that need a connected session. connect must come first, because it sets the
 * lateinit activity and service that runServiceCommand and the tests read. close ends the activity
 * and resets ProxyService.proxyId, which is static and would otherwise carry into the next test.
 */
package io.velleren.proxymanager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.velleren.proxy.ProxyService
import io.velleren.proxymanager.ui.component.page.Proxy
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app with one stored proxy, taps it and plays Android's part (the permission answer,
 * the VPN consent, running the service the app started) until the banner says connected.
 */
internal class AppConnection(private val compose: ComposeTestRule) {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity
    lateinit var service: ServiceController<ProxyService>

    fun connect(proxy: Proxy) {
        // The proxy is stored before launch so the list shows it; the save callback does nothing.
        MainPresenter(app).saveProxy(proxy) {}
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText(proxy.name).performClick()

        val request = shadowOf(activity).lastRequestedPermission
        // Tapping must ask for exactly the notification permission, which is then granted and
        // reported back to the activity.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))

        var consent = shadowOf(activity).nextStartedActivityForResult
        // The consent activity appears only some time after the permission result, so this polls
        // every 10 ms, with no time limit.
        while (consent == null) consent = Thread.sleep(10).let { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Robolectric does not run services the app starts, so one is built from the intent the
        // app started.
        service = Robolectric.buildService(ProxyService::class.java, shadowOf(app).nextStartedService)
        // startId 1 is the first command; runServiceCommand uses 2.
        service.create().startCommand(0, 1)
        // Waits up to five seconds for the banner naming the proxy's address and port.
        compose.waitUntil(5000) {
            compose.onAllNodesWithText("Connected to ${proxy.address}:${proxy.port}").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Runs the command the app last sent to the running service. */
    fun runServiceCommand() = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    fun close() {
        scenario?.close()
        ProxyService.proxyId = null
    }
}
