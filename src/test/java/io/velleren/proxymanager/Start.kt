// The start (README): runs MainActivity in its host, Robolectric, as a launcher opens it, draws
// the screen into a PNG file and prints the texts on it. It is not part of the test suite.
package io.velleren.proxymanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * NATIVE graphics mode makes draw(Canvas) put real pixels into the bitmap; under Robolectric's
 * legacy mode the PNG would not show the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so its views are attached
        // and laid out before anything is measured.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper is paused under Robolectric, so pending posts such as recomposition run
        // only when it is advanced; two seconds of fake time pass here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val screen = activity.window.decorView
        // Uses the decor view's laid-out size; a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a missing target folder makes
        // outputStream throw.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}; its texts:")
        // The !! fails the run when no Compose root is found.
        texts(composeRoot(screen)!!.semanticsOwner.unmergedRootSemanticsNode).forEach(::println)
    }

    /**
     * Depth-first: the view itself is checked before its children, in child order, and the first
     * match is returned.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    /**
     * Pre-order: a node's own texts come before its children's, and a node without a Text property
     * adds nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exits with 0 only when every test passed.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
