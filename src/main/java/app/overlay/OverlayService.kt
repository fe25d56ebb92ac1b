/*
 * Runs an overlay as a foreground service. Subclasses supply the layout, opacity, notification and
 * tick interval, and decide on each tick whether the overlay is shown or hidden. The first start
 * command posts the notification, inflates the layout through OverlayManager and starts a timer.
 * Each tick calls onRunTask on the timer thread and applies its result on the main thread. The
 * running flag is shared by these paths, so ticks delivered after destruction change nothing.
 */
package app.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import java.util.Timer
import java.util.TimerTask

abstract class OverlayService : Service() {

    abstract val layoutRes: Int

    open val viewOpacity: Float = 1.0f

    abstract fun onInflateLayout(overlayView: View)

    abstract val interval: Long
    /**
     * Called on the timer's background thread, not on the main thread.
     */
    abstract fun onRunTask(): Visibility

    abstract val requestCode: Int
    abstract fun createNotificationChannel(): NotificationChannel
    abstract fun createNotification(): Notification

    abstract fun provideForegroundServiceType(): Int

    private var running = false
    private var timer: Timer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        running = false
        OverlayManager.hideOverlay(this)
        // Cancelling stops further ticks; a tick that is running or queued finds running false.
        timer?.cancel()
        timer?.purge()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands keep the existing overlay and timer instead of creating another.
        if (!running) {
            running = true

            startForegroundNotification()

            onInflateLayout(OverlayManager.inflateOverlay(this, layoutRes, viewOpacity))

            val timer = Timer()
            this.timer = timer
            // The first tick runs at once, then one runs every interval milliseconds;
            // Timer.schedule rejects an interval of zero or less.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val visibility = onRunTask()
                    runOnUi { if (running) setVisibility(visibility) }
                }
            }, 0, interval)
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    fun startForegroundNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.createChannel(notificationManager, createNotificationChannel())
        }
        val notification = createNotification()
        // Clearing all notifications does not remove this one.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        notificationManager.notify(requestCode, notification)
        // From API 34 on, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                requestCode,
                notification,
                provideForegroundServiceType()
            )
        } else {
            startForeground(requestCode, notification)
        }
    }

    /**
     * Visibility values other than SHOW and HIDE leave the overlay as it is.
     */
    fun setVisibility(visibility: Visibility) = when (visibility) {
        Visibility.SHOW -> OverlayManager.showOverlay(this)
        Visibility.HIDE -> OverlayManager.hideOverlay(this)
        else -> Unit
    }

    fun runOnUi(work: () -> Unit) {
        Handler(Looper.getMainLooper()).post { work() }
    }

    companion object {
        private const val CHANNEL_DEFAULT_ID = "default_id"
        private const val CHANNEL_DEFAULT_NAME = "default_name"
        private const val CHANNEL_DEFAULT_DESCRIPTION = "A default description"
    }
}
