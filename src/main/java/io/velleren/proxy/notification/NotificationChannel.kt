/*
 * Each constant pairs a channel id with a string resource for its visible name, and createChannel
 * registers that channel with the system.
 */
package io.velleren.proxy.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import io.velleren.proxy.R
import android.app.NotificationChannel as SystemNotificationChannel

enum class NotificationChannel(val id: String, val nameId: Int) {

    PROXY("f399ab83cca2", R.string.proxy_channel);

    fun createChannel(context: Context) {
        // Channels exist only from Android O (API 26); on older versions this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(context).createNotificationChannel(
                SystemNotificationChannel(
                    id,
                    context.getString(nameId),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }
}
