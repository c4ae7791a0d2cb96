/*
 * Gives view models two LiveData channels that a screen observes: toastMessage carries text to
 * show and showLoader carries the progress state. It also adds a network check that reports a
 * missing connection through the toast channel.
 */
package com.gardeza.core

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gardeza.filemanager.R
import com.gardeza.util.hasInternetConnection

abstract class BaseViewModel : ViewModel() {

    val toastMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val showLoader: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    /**
     * Without a connection a toast says so and false is returned.
     */
    fun checkNetwork(context: Context): Boolean {
        val connected = hasInternetConnection(context)
        if (!connected) {
            toastMessage.postValue(context.getString(R.string.no_internet_connection))
        }
        return connected
    }
}
