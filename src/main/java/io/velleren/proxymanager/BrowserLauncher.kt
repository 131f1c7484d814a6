/*
 * Opens a URL in whichever app handles ACTION_VIEW for it, and reports through a callback when no
 * such app exists.
 */
package io.velleren.proxymanager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class BrowserLauncher(private val context: Context) {

    fun openUrl(url: String, onFailure: () -> Unit = {}) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets startActivity work from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            onFailure()
        }
    }
}
