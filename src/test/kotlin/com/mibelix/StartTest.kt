package com.mibelix

import android.os.Build
import app.cyvalio.CyvaLioPlugin
import app.migration.WhiteListPlugin
import app.norlabex.EveryNorlaBexPlugin
import com.mibelix.checker.CheckerPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    private val channels = listOf("com.mibelix/checker", "com.mibelix/migration", "ask_store_review", "every_launch_prompt")

    @Test
    fun mainActivityEngineHasEveryPluginAndAnswersOnEveryChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plugins = activity.flutterEngine!!.plugins
        for (plugin in listOf(CheckerPlugin::class.java, WhiteListPlugin::class.java, CyvaLioPlugin::class.java, EveryNorlaBexPlugin::class.java))
            assertTrue(plugin.simpleName, plugins.has(plugin))
        for (channel in channels)
            assertEquals(channel, NotImplemented, activity.invoke(channel, "noSuchMethod"))
    }

    @Test
    fun getPlatformVersionAnswersTheRelease() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (channel in listOf("ask_store_review", "every_launch_prompt"))
            assertEquals("Android ${Build.VERSION.RELEASE}", activity.invoke(channel, "getPlatformVersion"))
    }
}
