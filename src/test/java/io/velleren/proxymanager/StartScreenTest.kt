/*
 * Launches MainActivity under Robolectric and checks through Compose text lookups which start
 * screen shows: the empty-state prompt when no proxy is stored, or a list row once one is saved.
 */
package io.velleren.proxymanager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.velleren.proxymanager.ui.component.page.Proxy
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withoutProxiesTheEmptyScreenShows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Create your first proxy").assertExists()
            compose.onNodeWithText("Create proxy").assertExists()
        }
    }

    @Test
    fun storedProxiesShowInTheListNotConnected() {
        MainPresenter(ApplicationProvider.getApplicationContext())
            .saveProxy(Proxy(null, "Office", "10.0.0.7", 3128, "", "", Proxy.Type.HTTP)) {}
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Office").assertExists()
            compose.onNodeWithText("10.0.0.7:3128").assertExists()
            compose.onNodeWithText("Not connected").assertExists()
        }
    }
}
