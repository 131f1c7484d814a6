/*
 * Sends screen-view events to Firebase Analytics from composables. init must run before
 * trackScreenView, because until then the client is null and events are dropped.
 */
package io.velleren.proxymanager

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

object Analytics {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init() {
        firebaseAnalytics = Firebase.analytics
    }

    @Composable
    fun trackScreenView(name: String) {
        // Logged once when the composable enters the composition
        DisposableEffect(Unit) {
            // Because the effect is keyed on Unit, a later change of name during recomposition is
            // not logged.
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
            }
            firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            onDispose { }
        }
    }
}
