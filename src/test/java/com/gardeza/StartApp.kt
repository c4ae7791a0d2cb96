package com.gardeza

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, kept out of the test run: Robolectric hosts the app against the backend that
 * api.base.url names. It sets the device's ANDROID_ID, launches the manifest's launcher intent and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(screen.simpleName)
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.id > 0 && view.isShown && view.resources.getResourcePackageName(view.id) == view.context.packageName) {
            val text = (view as? TextView)?.let { ": " + (it.text.ifEmpty { it.hint ?: "" }) } ?: ""
            println("  " + view.resources.getResourceEntryName(view.id) + text)
        }
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { show(group.getChildAt(it)) } }
    }
}
