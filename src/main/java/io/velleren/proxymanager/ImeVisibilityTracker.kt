/*
 * Tracks whether the on-screen keyboard is shown, based on one view's window insets, and notifies
 * registered listeners on each change. init installs the insets listener, and until it runs the
 * state stays false.
 */
package io.velleren.proxymanager

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object ImeVisibilityTracker {
    private var isVisible: Boolean = false
        set(value) {
            // Repeated inset passes that carry an unchanged value notify no listener.
            if (value == field) return

            field = value
            listeners.forEach { it(value) }
        }

    private val listeners = mutableListOf<((Boolean) -> Unit)>()

    fun init(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            isVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            insets
        }
    }

    fun addListener(listener: ((Boolean) -> Unit)): Boolean = listeners.add(listener)
    fun removeListener(listener: ((Boolean) -> Unit)): Boolean = listeners.remove(listener)

    fun isVisible(): Boolean = isVisible

}
