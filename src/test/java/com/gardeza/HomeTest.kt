/*
 * Opens HomeActivity over a prepared logged-in state and checks the home screen against the mock
 * backend. The cases cover what it shows on open, the profile refetch, connecting on tap, a
 * refused PIN, refresh, a failed refresh and logout with its confirmation.
 */
package com.gardeza

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gardeza.filemanager.R
import com.gardeza.ui.home.HomeActivity
import com.gardeza.ui.home.HomeViewModel
import com.gardeza.ui.login.LoginActivity
import com.gardeza.util.SharedPrefUtil
import com.gardeza.vpn.VpnEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class HomeTest : AppTest() {

    /**
     * Passing isFromLogin as true skips the profile refetch, so tests that pass it see only the
     * stored list.
     */
    private fun open(isFromLogin: Boolean) =
        Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newIntent(context, isFromLogin)).setup().get()

    /**
     * Reads only attached children, each expected to be a TextView.
     */
    private fun HomeActivity.rows() = findViewById<RecyclerView>(R.id.serverRecyclerView).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Checks the full wipe: login was started, the PIN is gone and Germany's profile file is
     * deleted. It waits for isFinishing first, since the wipe follows a network reply.
     */
    private fun HomeActivity.assertSentToLogin() {
        until { isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertNull(SharedPrefUtil.getPin(context))
        assertFalse(File(context.cacheDir, "Germany.ovpn").exists())
    }

    @Test
    fun homeShowsTheSavedServersExpiryAndConnection() {
        loggedIn("Germany", "France")
        SharedPrefUtil.putExpiryDate(context, "2027-01-31")
        // Index 1 is France, because the servers keep the order in which they were served.
        SharedPrefUtil.putServer(context, HomeViewModel().getServerList(context)[1])
        val home = open(true)
        assertEquals("PIN expires: 2027-01-31", home.text(R.id.expiryDateTextView))
        assertEquals("Connected: France", home.text(R.id.connectedServerTextView))
        until { home.rows() == listOf("Germany", "France") }
        // Opening from login still checks the PIN, but the absent FILES request shows the profiles
        // were not refetched.
        until { received["/reseller/api/check/pin"] == "login_pin=1234" }
        assertNull(received[FILES])
    }

    @Test
    fun homeNotFromLoginFetchesTheProfilesAndExpiryAgain() {
        loggedIn("Germany")
        // The backend now offers Japan, which is not stored yet, so opening not from login must
        // fetch it and download its file.
        serveProfiles("Germany", "Japan")
        answer("check/pin", "2027-06-30")
        val home = open(false)
        until { home.rows() == listOf("Germany", "Japan") }
        until { home.text(R.id.expiryDateTextView) == "PIN expires: 2027-06-30" }
        assertEquals(answers["/files/Japan.ovpn"], File(context.cacheDir, "Japan.ovpn").readText())
    }

    @Test
    fun tappingAServerChecksThePinThenConnects() {
        loggedIn("Germany", "France")
        answer("check/pin", "2027-06-30")
        val home = open(true)
        until { home.rows().size == 2 }
        // Child 1 is France. The tap saves it as last selected at once, while the connection waits
        // for the PIN check.
        home.findViewById<RecyclerView>(R.id.serverRecyclerView).getChildAt(1).performClick()
        assertEquals("France", SharedPrefUtil.getLastSelectedServer(context)!!.countryName)
        until { VpnEngine.connectedProfile == File(context.cacheDir, "France.ovpn") }
        assertEquals("Connected: France", home.text(R.id.connectedServerTextView))
        // The saved connected server carries the decoded credentials of the served entry.
        assertEquals("user-France", SharedPrefUtil.getServer(context)!!.userName)
    }

    @Test
    fun refusedPinWipesTheDataAndReturnsToLogin() {
        loggedIn("Germany")
        // When check/pin replies with a message instead of an expiry date, the user is sent back
        // to login and that message is toasted.
        answer("check/pin", "Pin expired")
        val home = open(true)
        home.assertSentToLogin()
        assertEquals("Pin expired", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshStopsTheVpnAndReloadsTheProfiles() {
        loggedIn("Germany")
        val home = open(true)
        val server = HomeViewModel().getServerList(context)[0]
        // Connects and saves the server directly, as a tap would, so the refresh has something to
        // undo.
        VpnEngine.connect(server.ovpnFilePath, server.userName, server.password)
        SharedPrefUtil.putServer(context, server)
        serveProfiles("Germany", "Japan")
        home.findViewById<View>(R.id.refreshButton).performClick()
        // These asserts run right after the click, so the disconnect and the clearing must happen
        // before any network reply.
        assertNull(VpnEngine.connectedProfile)
        assertNull(SharedPrefUtil.getServer(context))
        until { home.rows() == listOf("Germany", "Japan") }
    }

    @Test
    fun aFailedRefreshHidesTheLoaderAndListsNoDeletedProfile() {
        loggedIn("Germany")
        val home = open(true)
        until { home.rows() == listOf("Germany") }
        answers.remove(FILES)
        home.findViewById<View>(R.id.refreshButton).performClick()
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
        // After the list request 404s, the loader must be hidden and the old list kept.
        assertFalse(loaderShown())
        assertEquals(listOf("Germany"), home.rows())
        serveProfiles("Germany")
        // Now the list succeeds but the Germany download 404s, and the list ends up empty, with no
        // deleted profile shown.
        answers.remove("/files/Germany.ovpn")
        home.findViewById<View>(R.id.refreshButton).performClick()
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_file_downloading) }
        assertFalse(loaderShown())
        until { home.rows().isEmpty() }
    }

    @Test
    fun logoutGoesOnAcrossARotation() {
        loggedIn("Germany")
        answer("user/logout", "Logged out successfully")
        val controller = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newIntent(context, true)).setup()
        // The rotation comes after the confirmation and one idle of the main looper, while the
        // logout request may still be in flight; the recreated activity must still finish and wipe
        // the data.
        controller.get().findViewById<View>(R.id.logOutImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate().get().assertSentToLogin()
    }

    @Test
    fun logoutAsksFirstThenStopsTheVpnAndWipesTheData() {
        loggedIn("Germany")
        answer("user/logout", "Logged out successfully")
        val home = open(true)
        home.findViewById<View>(R.id.logOutImageView).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Back or an outside tap cannot dismiss the dialog; only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(context.getString(R.string.logout_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until { !dialog.isShowing }
        // Cancelling keeps the PIN and sends no logout request.
        assertEquals("1234", SharedPrefUtil.getPin(context))
        assertNull(received["/reseller/api/user/logout"])

        // With a VPN up, confirming logout must disconnect it before the data is wiped.
        VpnEngine.connect(File(context.cacheDir, "Germany.ovpn").path, "user", "secret")
        home.findViewById<View>(R.id.logOutImageView).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { VpnEngine.connectedProfile == null }
        home.assertSentToLogin()
    }
}
