package io.velleren.proxymanager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.velleren.proxy.ProxyService
import io.velleren.proxymanager.ui.component.page.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.device.tunnels

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @After
    fun close() {
        scenario.close()
        ProxyService.proxyId = null
    }

    /** Taps the stored proxy and plays Android's part: permission, VPN consent, running the service. */
    private fun connect(): ServiceController<ProxyService> {
        MainPresenter(app).saveProxy(Proxy(null, "Office", "10.0.0.7", 3128, "", "", Proxy.Type.HTTP)) {}
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Office").performClick()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))

        var consent = shadowOf(activity).nextStartedActivityForResult
        while (consent == null) consent = Thread.sleep(10).let { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(ProxyService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)
        compose.waitUntil(5000) { compose.onAllNodesWithText("Connected to 10.0.0.7:3128").fetchSemanticsNodes().isNotEmpty() }
        return service
    }

    private fun assertDisconnected(service: ServiceController<ProxyService>) {
        compose.waitUntil(5000) { compose.onAllNodesWithText("Not connected").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Office").assertCountEquals(1)
        assertTrue(tunnels.single().awaitClosedByService())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun tappingAProxyConnectsIt() {
        val service = connect()
        compose.onAllNodesWithText("Office").assertCountEquals(2)
        compose.onAllNodesWithText("Disconnect").assertCountEquals(2)
        assertEquals(1, tunnels.size)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Office", shadowOf(notification).contentTitle)
        assertEquals("Connected", shadowOf(notification).contentText)
        assertEquals("Disconnect", notification.actions.single().title)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun theConnectionPanelDisconnects() {
        val service = connect()
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertDisconnected(service)
    }

    @Test
    fun theNotificationDisconnects() {
        val service = connect()
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertDisconnected(service)
    }
}
