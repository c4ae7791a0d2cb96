/*
 * Returns true only when an active network exists and reports itself connected; with no active
 * network the result is false.
 */
package com.gardeza.util

import android.content.Context
import android.net.ConnectivityManager

fun hasInternetConnection(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
