/*
 * Reads and writes one private preferences file. Strings are stored directly, while the server and
 * profile-list objects pass through Gson as JSON text. Every write uses apply, so later reads in
 * this process see it at once while the disk write happens in the background. Reading a missing
 * key gives null.
 */
package com.gardeza.util

import android.content.Context
import android.content.SharedPreferences
import com.gardeza.filemanager.model.Server
import com.gardeza.webservice.response.OVPNFilesResponse
import com.google.gson.Gson

/**
 * Everything the app keeps between starts, in one preferences file; objects are stored as JSON.
 */
object SharedPrefUtil {

    /**
     * Renaming any of these keys leaves values already stored on devices unreadable.
     */
    private const val PREF_NAME = "gardeza_pref"
    private const val KEY_PIN = "pin"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_EXPIRY_DATE = "expiry_date"
    private const val KEY_FILES_RESPONSE = "files_response"
    private const val KEY_SERVER = "server"
    private const val KEY_LAST_SELECTED_SERVER = "last_selected_server"

    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun putString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * A missing key gives null without calling Gson; malformed JSON makes fromJson throw.
     */
    private fun <T> getJson(context: Context, key: String, type: Class<T>): T? =
        prefs(context).getString(key, null)?.let { gson.fromJson(it, type) }

    fun getPin(context: Context): String? = prefs(context).getString(KEY_PIN, null)

    fun putPin(context: Context, pin: String) = putString(context, KEY_PIN, pin)

    fun putLoggedInStatus(context: Context, loggedIn: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()
    }

    fun getExpiryDate(context: Context): String? = prefs(context).getString(KEY_EXPIRY_DATE, null)

    fun putExpiryDate(context: Context, expiryDate: String) = putString(context, KEY_EXPIRY_DATE, expiryDate)

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        putString(context, KEY_FILES_RESPONSE, gson.toJson(response))

    /**
     * Removes only the list; the profile files in cacheDir stay. FileUtil.deleteFiles finds those
     * files through this list, so delete the files before clearing it.
     */
    fun clearFilesResponse(context: Context) {
        prefs(context).edit().remove(KEY_FILES_RESPONSE).apply()
    }

    fun getOVPNFilesResponse(context: Context): OVPNFilesResponse? =
        getJson(context, KEY_FILES_RESPONSE, OVPNFilesResponse::class.java)

    fun putServer(context: Context, server: Server) = putString(context, KEY_SERVER, gson.toJson(server))

    fun getServer(context: Context): Server? = getJson(context, KEY_SERVER, Server::class.java)

    fun clearSelectedServer(context: Context) {
        prefs(context).edit().remove(KEY_SERVER).apply()
    }

    /**
     * A null server is written as the JSON text null, which getJson turns back into null.
     */
    fun putLastSelectedServer(context: Context, server: Server?) =
        putString(context, KEY_LAST_SELECTED_SERVER, gson.toJson(server))

    fun getLastSelectedServer(context: Context): Server? =
        getJson(context, KEY_LAST_SELECTED_SERVER, Server::class.java)

    /**
     * Wipes every key, including the PIN and the logged-in flag.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
