package com.mibelix

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
