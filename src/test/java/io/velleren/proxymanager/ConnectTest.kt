/*
 * Checks connecting and both ways of disconnecting, through the app and a ProxyService built by
 * Robolectric. tunnels, from the device stub, records each tunnel the service opens.
 * assertDisconnected waits for "Not connected". It then checks that the service closed the tunnel
 * and stopped itself.
 */
package io.velleren.proxymanager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import io.velleren.proxy.ProxyService
import io.velleren.proxymanager.ui.component.page.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    private val app = AppConnection(compose)

    @After
    fun close() = app.close()

    private fun connect(): ServiceController<ProxyService> {
        app.connect(Proxy(null, "Office", "10.0.0.7", 3128, "", "", Proxy.Type.HTTP))
        return app.service
    }

    private fun assertDisconnected(service: ServiceController<ProxyService>) {
        compose.waitUntil(5000) { compose.onAllNodesWithText("Not connected").fetchSemanticsNodes().isNotEmpty() }
        // Once disconnected, "Office" appears once, where connected it appeared twice.
        compose.onAllNodesWithText("Office").assertCountEquals(1)
        assertTrue(tunnels.single().awaitClosedByService())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun tappingAProxyConnectsIt() {
        val service = connect()
        // While connected, both "Office" and "Disconnect" appear twice.
        compose.onAllNodesWithText("Office").assertCountEquals(2)
        compose.onAllNodesWithText("Disconnect").assertCountEquals(2)
        assertEquals(1, tunnels.size)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Office", shadowOf(notification).contentTitle)
        assertEquals("Connected", shadowOf(notification).contentText)
        assertEquals("Disconnect", notification.actions.single().title)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun aRepeatedConnectCommandLeavesTheSessionUp() {
        val events = LinkedBlockingQueue<String>()
        // The service is driven directly, without the UI, and each callback puts its label into
        // events.
        ProxyService.callbacks = Triple({ events.put("connected") }, { events.put("failed") }, { events.put("disconnected") })
        val service = Robolectric.buildService(ProxyService::class.java).create().startCommand(0, 1)
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))
        // A second command must report connected again and close the first tunnel. No further
        // event, "disconnected" included, may follow within 500 ms.
        service.startCommand(0, 2)
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))
        assertTrue(tunnels.first().awaitClosedByService())
        assertNull(events.poll(500, TimeUnit.MILLISECONDS))
        service.destroy()
    }

    @Test
    fun theConnectionPanelDisconnects() {
        val service = connect()
        // Index 1 picks the second "Disconnect" node.
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        // The click only makes the app start a service command, which has to be run here.
        app.runServiceCommand()
        assertDisconnected(service)
    }

    @Test
    fun theNotificationDisconnects() {
        val service = connect()
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        // The notification action's intent is delivered as the service's second command.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertDisconnected(service)
    }
}
