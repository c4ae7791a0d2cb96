/*
 * Shared base of the Robolectric tests. One MockWebServer per process serves bodies from answers
 * by request path, returns 404 for unknown paths and records each request body in received. Before
 * each test both maps are cleared, the VPN is disconnected and ANDROID_ID is set.
 */
package com.gardeza

import android.os.Looper
import android.provider.Settings
import com.gardeza.util.SharedPrefUtil
import com.gardeza.vpn.VpnEngine
import com.gardeza.webservice.response.OVPNFilesResponse
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Robolectric hosts the app; one MockWebServer answers the backend for all tests, since ApiClient
 * keeps one Retrofit per process. Each test sets the answers by path.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        answers.clear()
        received.clear()
        VpnEngine.disconnect()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    fun answer(path: String, data: String) {
        // Wraps data in the backend's envelope, so answer("user/login", "PIN not found") serves
        // {"message":"ok","data":"PIN not found"} at /reseller/api/user/login.
        answers["/reseller/api/$path"] = """{"message":"ok","data":"$data"}"""
    }

    /** Serves the profile list (the given countries and one entry without credentials) and their files. */
    fun serveProfiles(vararg countries: String) {
        // The extra Hidden entry has no credentials field. serveProfiles("Germany", "France")
        // therefore lists three entries, which the login test counts, while home shows only the
        // two countries.
        val entries = (countries.toList() + "Hidden").map {
            // Credentials are the Base64 of user-<country>:secret, which the home test reads back
            // as the userName user-France.
            val credentials = if (it == "Hidden") "" else ""","credentials":"${Base64.getEncoder().encodeToString("user-$it:secret".toByteArray())}""""
            answers["/files/$it.ovpn"] = "client\nremote $it.example 1194\n"
            """{"file_name":"$it","profile_name":"$it.ovpn","download_url":"files/$it.ovpn"$credentials}"""
        }
        answers[FILES] = """{"success":true,"message":"ok","data":[${entries.joinToString(",")}]}"""
    }

    /** The state a login leaves: the PIN, the saved list and its files. */
    fun loggedIn(vararg countries: String) {
        serveProfiles(*countries)
        SharedPrefUtil.putPin(context, "1234")
        // Parses the same JSON that is being served, so the stored and served lists match until a
        // test serves a new list. Only the named countries get a file on disk.
        SharedPrefUtil.putFilesResponse(context, Gson().fromJson(answers[FILES], OVPNFilesResponse::class.java))
        countries.forEach { File(context.cacheDir, "$it.ovpn").writeText(answers["/files/$it.ovpn"]!!) }
    }

    fun loaderShown() = ShadowDialog.getShownDialogs().any { it.isShowing }

    fun until(condition: () -> Boolean) {
        // Runs at most 250 rounds of looper time plus a 10 ms real sleep each, so background
        // requests can reply and the main looper can then deliver their results.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    companion object {
        const val FILES = "/reseller/api/vpn/setting/16846624"
        val answers = ConcurrentHashMap<String, String>()
        val received = ConcurrentHashMap<String, String>()

        init {
            val server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Bodies are keyed by path, so a later request to the same path overwrites the
                    // earlier one, and tests see the last body.
                    received[request.path!!] = request.body.readUtf8()
                    return answers[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                }
            }
            server.start()
            // The app's client reads its base URL from this property. It is set once here because
            // the client is built once per process.
            System.setProperty("api.base.url", server.url("/").toString())
        }
    }
}
