/*
 * Drives the proxy list screen through creating, editing, deleting, the message box, the promo
 * link and analytics. start saves any given proxies through MainPresenter before launch, so the
 * list opens with them. storedProxies reads Storage directly to check what was saved. type fills
 * text fields by screen index, so values follow the editor's field order: name, address, port,
 * username, password.
 */
package io.velleren.proxymanager

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import io.velleren.proxymanager.proxy.storage.Storage
import io.velleren.proxymanager.ui.component.page.Proxy
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyListJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Firebase.analytics here keeps loggedEvents, which are cleared so each test sees only its own
     * screen views.
     */
    @Before
    fun clearScreenViews() = Firebase.analytics.loggedEvents.clear()

    /**
     * scenario is lateinit, so every test must call start.
     */
    @After
    fun close() = scenario.close()

    private fun start(vararg stored: Proxy) {
        // Proxies are saved in the order given, and the save callback does nothing.
        stored.forEach { MainPresenter(app).saveProxy(it) {} }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun storedProxies() = runBlocking { Storage(app).getProxies() }

    /**
     * The value at index i goes to the i-th text field. Fields after the last value are left
     * alone.
     */
    private fun type(vararg values: String) = values.forEachIndexed { field, value ->
        compose.onAllNodes(hasSetTextAction())[field].performTextInput(value)
    }

    private fun openRowMenu(item: String) {
        // Index 0 opens the first row's menu, which is Office in every test that uses it.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText(item).performClick()
    }

    private val office = Proxy(null, "Office", "10.0.0.7", 3128, "", "", Proxy.Type.HTTP)

    @Test
    fun createStoresTheProxyAndShowsItInTheList() {
        start()
        compose.onNodeWithText("Create proxy").performClick()
        compose.onNodeWithText("New proxy").assertExists()
        type("Home", "proxy.example.net", "8080", "anna", "secret")
        compose.onNodeWithText("Create").performClick()

        compose.onNodeWithText("Home").assertExists()
        compose.onNodeWithText("proxy.example.net:8080").assertExists()
        compose.onNodeWithText("Proxy Home created").assertExists()
        val stored = storedProxies().single()
        assertEquals(listOf("Home", "proxy.example.net", "8080", "anna", "secret"),
            listOf(stored.name, stored.address, "${stored.port}", stored.username, stored.password))

        // With a proxy stored, the entry button reads "Add new proxy" instead of "Create proxy".
        compose.onNodeWithText("Add new proxy").performClick()
        compose.onNodeWithText("New proxy").assertExists()
    }

    @Test
    fun editorChecksBlockSavingUntilTheyPass() {
        start()
        compose.onNodeWithText("Create proxy").performClick()
        compose.onNodeWithText("Create").performClick()
        // Name, address and port are required, so an empty form shows three errors, and username
        // and password may stay empty.
        compose.onAllNodesWithText("Cannot be empty").assertCountEquals(3)

        // Port 0 is outside 1 to 65535, so it gets a range error rather than a number error.
        type("Home", "not an address", "0")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Invalid address").assertExists()
        compose.onNodeWithText("Must be 1 to 65535").assertExists()
        // Appending to "0" gives "099999999999", too large to be a port number, so the message
        // changes to "Not a number".
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("99999999999")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Not a number").assertExists()
        // None of the failed attempts saved anything.
        assertEquals(emptyList<Any>(), storedProxies())
    }

    @Test
    fun editChangesTheStoredProxy() {
        start(office)
        openRowMenu("Edit")
        compose.onNodeWithText("Edit proxy").assertExists()
        compose.onNodeWithText("10.0.0.7").assertExists()
        // The typed text lands before the existing name, giving "Main Office".
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Main ")
        compose.onNodeWithText("Save").performClick()

        compose.onNodeWithText("Main Office").assertExists()
        compose.onNodeWithText("Proxy Main Office modified").assertExists()
        assertEquals("Main Office", storedProxies().single().name)
    }

    @Test
    fun deleteAsksFirstAndRemovesTheProxy() {
        start(office, office.copy(name = "Lab"))
        openRowMenu("Delete")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Delete proxy").assertDoesNotExist()
        openRowMenu("Delete")
        // A tap near the top edge, outside the dialog, dismisses it like Cancel.
        compose.onRoot().performTouchInput { click(Offset(centerX, 5f)) }
        compose.onNodeWithText("Delete proxy").assertDoesNotExist()
        assertEquals(2, storedProxies().size)

        openRowMenu("Delete")
        // The unmerged tree reaches the text node itself, with its span styles.
        val body = compose.onNodeWithText("Do you want to delete Office?", useUnmergedTree = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // Exactly one bold span is allowed, and it must cover the proxy's name.
        val bold = body.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        assertEquals("Office", body.text.substring(bold.start, bold.end))
        compose.onNodeWithText("Delete").performClick()

        compose.onNodeWithText("Proxy Office deleted").assertExists()
        compose.onNodeWithText("Office").assertDoesNotExist()
        assertEquals(listOf("Lab"), storedProxies().map { it.name })
        // Deleting the last proxy, Lab, brings back the empty-list prompt.
        openRowMenu("Delete")
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Create your first proxy").assertExists()
    }

    @Test
    fun messageBoxHidesOnTapAndAfterFiveSeconds() {
        start(office)
        openRowMenu("Edit")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Proxy Office modified").performClick()
        compose.onNodeWithText("Proxy Office modified").assertDoesNotExist()

        openRowMenu("Edit")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Proxy Office modified").assertExists()
        // At 4900 ms the message is still shown, and by 5100 ms it is gone, so it hides between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        compose.onNodeWithText("Proxy Office modified").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onNodeWithText("Proxy Office modified").assertDoesNotExist()
    }

    @Test
    fun promoOpensTheBrowserOrSaysItCannot() {
        start()
        compose.onNodeWithText("Need a proxy? Provider Proxies - try it now").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("dashboard.provider.example", intent.data?.host)

        // With activity checking on, starting an activity that nothing resolves throws, and the
        // app answers with the toast.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Need a proxy? Provider Proxies - try it now").performClick()
        assertEquals("No browser could open the page", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenViewsReachAnalytics() {
        start()
        compose.onNodeWithText("Create proxy").performClick()
        type("Home", "10.0.0.8", "8080")
        compose.onNodeWithText("Create").performClick()
        openRowMenu("Edit")
        compose.waitForIdle()
        // distinct keeps each screen name once, in the order it was first logged.
        assertEquals(listOf("No Proxies", "Create Proxy", "Proxy List", "Edit Proxy"),
            Firebase.analytics.loggedEvents.map { (event, params) ->
                assertEquals(FirebaseAnalytics.Event.SCREEN_VIEW, event)
                params.getString(FirebaseAnalytics.Param.SCREEN_NAME)
            }.distinct())
    }
}
