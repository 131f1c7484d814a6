/*
 * Debounces action on the main looper: each trigger cancels any pending run and reschedules it
 * time milliseconds later.
 */
package io.velleren.proxymanager

import android.os.Handler
import android.os.Looper

class ResetableTimedTrigger(private val time: Long) {

    private val messageHandler: Handler = Handler(Looper.getMainLooper())
    private val messageBoxCallback: Runnable = Runnable { action() }

    var action: () -> Unit = {}

    fun trigger() {
        messageHandler.removeCallbacks(messageBoxCallback)
        messageHandler.postDelayed(messageBoxCallback, time)
    }
}
