package com.mibelix

import org.junit.Test
import org.robolectric.Robolectric

/** The README's start command: launches the app from its manifest and calls each channel once. */
class StartApp : AppTest() {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}")
        for ((channel, method) in listOf(
            "com.mibelix/checker" to "willStartNow",
            "com.mibelix/migration" to "getLegacyWhiteList",
            "ask_store_review" to "getPlatformVersion",
            "every_launch_prompt" to "getPlatformVersion",
        )) {
            println("$channel $method -> ${activity.invoke(channel, method)}")
        }
    }
}
