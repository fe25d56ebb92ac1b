package com.mibelix

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

object NotImplemented

/** Plays the Dart side: calls [method] on [channel] through this activity's engine. */
fun MainActivity.invoke(channel: String, method: String, arguments: Any? = null): Any? {
    var answer: Any? = "no answer"
    flutterEngine!!.binaryMessenger.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun notImplemented() { answer = NotImplemented }
    })
    return answer
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    fun flutterPrefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Sets the default time zone so that the local clock reads [hour]:[minute]:[second] now. */
    fun setLocalTime(hour: Int, minute: Int = 0, second: Int = 0) {
        val day = 86_400_000L
        var offset = ((hour * 3600 + minute * 60 + second) * 1000L - System.currentTimeMillis() % day) % day
        if (offset > day / 2) offset -= day else if (offset < -day / 2) offset += day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
    }

    fun slotJson(start: Int, finish: Int, days: List<Int> = (1..7).toList(), id: String = "slot") =
        """{"id":"$id","start_hour":$start,"start_minute":0,"finish_hour":$finish,"finish_minute":0,"days":$days,"activated":true}"""

    fun saveSlots(vararg slots: String) =
        flutterPrefs().edit().putString("flutter.prefs_time_slot_list", slots.joinToString(",", "[", "]")).commit()

    @After
    fun resetTimeZone() = TimeZone.setDefault(null)
}

const val WHITE_LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, a frame at a time so that views get attached, until [condition] holds. */
fun waitFor(millis: Long = 3000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** The attached overlay window that holds [viewId], if there is one. */
fun overlayWith(viewId: Int): View? =
    (shadowOf(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl)
        .views.firstOrNull { it.isAttachedToWindow && it.findViewById<View>(viewId) != null }

fun AppTest.startedActivity(): String? = shadowOf(app).nextStartedActivity?.let { it.component?.className ?: it.action }

fun AppTest.putInFront(packageName: String) {
    val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    usage.addEvent(packageName, System.currentTimeMillis() - 1000 + eventCount++, UsageEvents.Event.ACTIVITY_RESUMED)
}

private var eventCount = 0

fun AppTest.installDialer(packageName: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
    Intent(Intent.ACTION_DIAL),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Dial" } },
)

/** Lets the host's MediaPlayer open the finish sound (Robolectric reads no media file). */
fun registerFinishSound() = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource("android.resource://com.mibelix/${R.raw.finish_sound}"),
    ShadowMediaPlayer.MediaInfo(500, 0),
)
