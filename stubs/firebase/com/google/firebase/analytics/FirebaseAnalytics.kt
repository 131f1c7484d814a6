// Stand-in for Firebase Analytics: nothing is sent anywhere; each logged event is kept in
// loggedEvents, where a run or a test reads it.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val loggedEvents = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents += name to (params ?: Bundle())
    }

    /**
     * Only the constants used here; the library's Param and Event hold many more.
     */
    object Param {
        const val SCREEN_NAME = "screen_name"
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
