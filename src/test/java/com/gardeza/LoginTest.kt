/*
 * Drives LoginActivity against the mock backend. The cases cover the launcher and the saved PIN,
 * input validation and the offline case, refused and failed logins, and the full login that saves
 * the PIN, downloads the profiles and opens home. They also cover failures mid-download, a
 * rotation during login and the eye toggle that masks the PIN.
 */
package com.gardeza

import android.net.ConnectivityManager
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.gardeza.filemanager.R
import com.gardeza.ui.home.HomeActivity
import com.gardeza.ui.login.LoginActivity
import com.gardeza.util.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class LoginTest : AppTest() {

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.pinEditText() = findViewById<EditText>(R.id.pinEditText)

    /**
     * Sets the text through the field, so the binding's watcher copies it into the view model
     * before the click.
     */
    private fun LoginActivity.logIn(pin: String) {
        pinEditText().setText(pin)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun launcherOpensLoginWithTheSavedPin() {
        // The stored PIN reaches the field through the view model and the binding, which may take
        // several looper turns, hence until.
        SharedPrefUtil.putPin(context, "1234")
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        until { login.pinEditText().text.toString() == "1234" }
    }

    @Test
    fun emptyPinOrNoNetworkSendsNothing() {
        val login = open()
        login.logIn("")
        // An empty PIN shows a field error and sends nothing.
        until { login.pinEditText().error?.toString() == "Enter a valid pin" }
        // With no active network the check fails before any request, and the earlier field error
        // is cleared by then.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.logIn("1234")
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.no_internet_connection) }
        assertNull(login.pinEditText().error)
        // Neither attempt reached the server.
        assertTrue(received.isEmpty())
    }

    @Test
    fun refusedAndFailedLoginsAreToasted() {
        val login = open()
        // The message of a refused login is toasted as it stands, and no PIN is stored.
        answer("user/login", "PIN not found")
        login.logIn("9999")
        until { ShadowToast.getTextOfLatestToast() == "PIN not found" }
        assertNull(SharedPrefUtil.getPin(context))
        // With no answers every request 404s, which is toasted as login_error.
        answers.clear()
        login.logIn("9999")
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_error) }
    }

    @Test
    fun loginDownloadsTheProfilesAndOpensHome() {
        answer("user/login", "Logged in successfully")
        serveProfiles("Germany", "France")
        val login = open()
        login.logIn("1234")
        until { login.isFinishing }
        // The login body carries the PIN and, as unique_key, the ANDROID_ID set in reset.
        assertEquals("login_pin=1234&unique_key=device-1", received["/reseller/api/user/login"])
        val home = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Home is told it comes from login, so it skips the refetch.
        assertTrue(home.getBooleanExtra("is_from_login", false))
        assertEquals("1234", SharedPrefUtil.getPin(context))
        // Three entries: the two countries plus Hidden.
        assertEquals(3, SharedPrefUtil.getOVPNFilesResponse(context)!!.files!!.size)
        assertEquals(answers["/files/France.ovpn"], File(context.cacheDir, "France.ovpn").readText())
    }

    @Test
    fun aFailedProfileListOrDownloadHidesTheLoaderWithAToast() {
        answer("user/login", "Logged in successfully")
        val login = open()
        login.logIn("1234")
        // Only user/login is answered, so the list request 404s.
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
        assertFalse(loaderShown())
        serveProfiles("Germany")
        // On the second attempt the list succeeds but the file download 404s, and the screen stays
        // open.
        answers.remove("/files/Germany.ovpn")
        login.logIn("1234")
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_file_downloading) }
        assertFalse(loaderShown())
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginGoesOnAcrossARotation() {
        answer("user/login", "Logged in successfully")
        serveProfiles("Germany")
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The rotation comes right after the click, before any reply, and the new activity must
        // still finish.
        controller.get().logIn("1234")
        val login = controller.recreate().get()
        until { login.isFinishing }
    }

    @Test
    fun eyeIconTogglesMaskingAndKeepsTheCursorAtTheEnd() {
        val login = open()
        val eye = login.findViewById<ImageView>(R.id.visibilityImageView)
        login.pinEditText().setText("1234")
        eye.performClick()
        assertTrue(login.pinEditText().transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.drawable).createdFromResId)
        // In both modes the cursor stays at 4, the end of 1234.
        assertEquals(4, login.pinEditText().selectionEnd)
        eye.performClick()
        assertTrue(login.pinEditText().transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility, shadowOf(eye.drawable).createdFromResId)
        assertEquals(4, login.pinEditText().selectionEnd)
    }
}
