/*
 * Registers the given notification channel with the given notification manager, without changing
 * it.
 */
package app.overlay

import android.app.NotificationChannel
import android.app.NotificationManager

object ChannelHelper {

    fun createChannel(notificationManager: NotificationManager, channel: NotificationChannel) {
        notificationManager.createNotificationChannel(channel)
    }
}
