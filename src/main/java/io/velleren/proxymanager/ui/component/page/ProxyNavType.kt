/*
 * Lets navigation arguments carry a Proxy, parsed from JSON text through Proxy.fromJson and kept
 * in a Bundle as a Parcelable; one shared instance lives in the companion.
 */
package io.velleren.proxymanager.ui.component.page

import android.os.Build
import android.os.Bundle
import androidx.navigation.NavType

internal class ProxyNavType : NavType<Proxy>(isNullableAllowed = true) {
    override fun get(bundle: Bundle, key: String): Proxy? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(key, Proxy::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable(key)
        }

    override fun parseValue(value: String): Proxy = Proxy.fromJson(value)

    override fun put(bundle: Bundle, key: String, value: Proxy) {
        bundle.putParcelable(key, value)
    }

    companion object {
        val instance = ProxyNavType()
    }
}
