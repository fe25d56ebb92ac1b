/*
 * Robolectric tests for the white list screen and its stored list. They install fake launcher apps
 * and write the list to the Flutter preferences in the newer text form or the legacy serialized
 * form. They then build WhiteListActivity from the intent that CheckerUtil.showWhiteList starts
 * and read its RecyclerView rows. Other tests tie a resumed white list to CheckerService hiding
 * its overlay, and check the migration channel and malformed stored values.
 */
package com.mibelix.white_list

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.preference.PreferenceManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.overlay.Visibility.HIDE
import app.overlay.Visibility.SHOW
import app.packages.WhiteListUtil
import com.mibelix.AppTest
import com.mibelix.MainActivity
import com.mibelix.R
import com.mibelix.WHITE_LIST_PREFIX
import com.mibelix.idleMain
import com.mibelix.invoke
import com.mibelix.putInFront
import com.mibelix.registerFinishSound
import com.mibelix.checker.CheckerService
import com.mibelix.checker.CheckerUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.Base64

class WhiteListTest : AppTest() {
    /**
     * Adds a labeled package and a Main activity with a launcher intent filter, so the app counts
     * as launchable and a tapped row can start com.beta/com.beta.Main.
     */
    private fun install(packageName: String, label: String) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val main = ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun saveWhiteList(raw: String) = flutterPrefs().edit().putString("flutter.prefs_white_list_packages", raw).commit()

    private fun legacy(vararg packageNames: String): String {
        // Java-serializes an ArrayList of the names and Base64-encodes it after the prefix, which
        // is the legacy form; the newer form puts '!' and a bracketed list after the prefix.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(arrayListOf(*packageNames)) } }
        return WHITE_LIST_PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    private fun openWhiteList(): ActivityController<WhiteListActivity> {
        CheckerUtil.showWhiteList(app)
        // The started intent is taken from the application shadow, so the activity gets what
        // showWhiteList sent; setup() runs create, start and resume, and the flag test relies on
        // that.
        return Robolectric.buildActivity(WhiteListActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun rows(activity: WhiteListActivity): List<TextView> {
        // Rows are bound on the main looper, so it is idled first; only attached children are
        // read, which is enough for these short lists.
        idleMain()
        val list = activity.findViewById<RecyclerView>(R.id.packageList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.appLabel) }
    }

    @Test
    fun listsInstalledWhiteListedAppsInStoredOrderAndOpensTheTappedOne() {
        install("com.alpha", "Alpha")
        install("com.beta", "Beta")
        // com.missing is not installed and must be dropped, while Beta stays ahead of Alpha in
        // stored order rather than label order.
        saveWhiteList("$WHITE_LIST_PREFIX![\"com.beta\", \"com.missing\", \"com.alpha\"]")
        val activity = openWhiteList().get()

        val rows = rows(activity)
        assertEquals(listOf("Beta", "Alpha"), rows.map { it.text.toString() })
        assertNotNull((rows[0].parent as android.view.View).findViewById<ImageView>(R.id.appIcon).drawable)

        (rows[0].parent as android.view.View).performClick()
        assertEquals(ComponentName("com.beta", "com.beta.Main"), shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun listsAppsSavedInTheLegacyFormatAndNoneForAnEmptyList() {
        install("com.alpha", "Alpha")
        saveWhiteList(legacy("com.missing", "com.alpha"))
        assertEquals(listOf("Alpha"), rows(openWhiteList().get()).map { it.text.toString() })

        saveWhiteList(legacy())
        assertEquals(emptyList<TextView>(), rows(openWhiteList().get()))
    }

    @Test
    fun whileTheWhiteListIsResumedTheFlagIsSetAndTheCheckerHides() {
        registerFinishSound()
        ShadowSettings.setCanDrawOverlays(true)
        setLocalTime(12)
        // Local hour 12 lies in the 11 to 13 slot, so the checker shows its overlay over
        // com.other.
        saveSlots(slotJson(11, 13))
        val checker = Robolectric.buildService(CheckerService::class.java).create().startCommand(0, 1)
        putInFront("com.other")
        assertEquals(SHOW, checker.get().onRunTask())

        val whiteList = openWhiteList()
        // Resuming the screen sets the flag and the checker answers HIDE; pausing clears it and
        // SHOW returns.
        assertTrue(app.isInWhiteList())
        assertEquals(HIDE, checker.get().onRunTask())

        whiteList.pause()
        assertFalse(app.isInWhiteList())
        assertEquals(SHOW, checker.get().onRunTask())
        checker.destroy()
    }

    @Test
    fun getLegacyWhiteListAnswersTheOldDefaultPreferencesSet() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(emptyList<String>(), activity.invoke("com.mibelix/migration", "getLegacyWhiteList"))

        // The old list was a string set under whiteList, so its order is lost and the answer is
        // compared as a set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("whiteList", setOf("com.alpha", "com.beta")).commit()
        val answer = activity.invoke("com.mibelix/migration", "getLegacyWhiteList") as List<*>
        assertEquals(setOf("com.alpha", "com.beta"), answer.toSet())
    }

    @Test
    fun whiteListFormatsParseOrGiveAnEmptyList() {
        // Items may be quoted or bare and padded with spaces, and their stored order is kept.
        saveWhiteList("$WHITE_LIST_PREFIX![ \"com.a\" ,com.b,  \"com.c\"]")
        assertEquals(listOf("com.a", "com.b", "com.c"), WhiteListUtil.loadWhiteList(app))
        // Undecodable text, a payload that is not a list, or another prefix must each give an
        // empty list instead of throwing.
        saveWhiteList("$WHITE_LIST_PREFIX!!not base64")
        assertEquals(emptyList<String>(), WhiteListUtil.loadWhiteList(app))
        saveWhiteList(WHITE_LIST_PREFIX + Base64.getEncoder().encodeToString("not a list".toByteArray()))
        assertEquals(emptyList<String>(), WhiteListUtil.loadWhiteList(app))
        saveWhiteList("other![\"com.a\"]")
        assertEquals(emptyList<String>(), WhiteListUtil.loadWhiteList(app))
    }
}
