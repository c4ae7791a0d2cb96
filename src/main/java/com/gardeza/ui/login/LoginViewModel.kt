/*
 * Runs the login flow: checks the pin, posts it with the device id, and on the server's success
 * message stores the login state and pin. It then fetches the list of OVPN files and downloads
 * them one after another before signalling navigation. Every result reaches the UI through
 * LiveData posted from Retrofit callbacks. showLoader brackets each network phase, toastMessage
 * carries errors, and performNavigation turns true only after every file is written and the file
 * list is saved. pin and pinError are data-binding fields read by the layout.
 */
package com.gardeza.ui.login

import android.content.Context

import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData

import com.gardeza.core.BaseViewModel
import com.gardeza.filemanager.R
import com.gardeza.util.FileUtil
import com.gardeza.util.SharedPrefUtil
import com.gardeza.webservice.ApiClient
import com.gardeza.webservice.response.ApiCallback
import com.gardeza.webservice.response.OVPNFileResponse
import com.gardeza.webservice.response.OVPNFilesResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LoginViewModel : BaseViewModel() {

    /**
     * Holds the entered pin. It is read with !! only after isInputOkay has confirmed it is
     * non-null and non-empty.
     */
    val pin = ObservableField<String>()
    val pinError = ObservableField<Any>()
    val performNavigation: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    fun getPreviousPin(context: Context): String? {
        return SharedPrefUtil.getPin(context)
    }

    fun login(context: Context, androidId: String) {
        // Nothing is sent unless the pin check and the base class's network check both pass. A bad
        // pin only sets pinError.
        if (isInputOkay() && checkNetwork(context)) {
            showLoader.postValue(true)

            val apiService = ApiClient.apiService
            apiService.loginUser(pin.get()!!, androidId)
                .enqueue(object : Callback<ApiCallback> {
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                        showLoader.postValue(false)
                        toastMessage.postValue(context.getString(R.string.login_error))
                    }

                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        showLoader.postValue(false)

                        if (response.isSuccessful) {
                            val apiCallback = response.body()
                            if (apiCallback != null) {
                                val message = apiCallback.data
                                if (message != null) {
                                    // Only this exact data string counts as success. Any other
                                    // non-null text is shown as the toast. A null body or null
                                    // data ends with only the loader hidden.
                                    if (message == "Logged in successfully") {
                                        SharedPrefUtil.putLoggedInStatus(context, true)
                                        SharedPrefUtil.putPin(context, pin.get()!!)
                                        // getOVPNFiles posts the loader again, so it stays visible
                                        // from login through the last download.
                                        getOVPNFiles(context)
                                    } else {
                                        toastMessage.postValue(message)
                                    }
                                }
                            }
                        } else {
                            toastMessage.postValue(context.getString(R.string.login_error))
                        }
                    }
                })
        }
    }

    fun getOVPNFiles(context: Context) {
        val apiService = ApiClient.apiService
        val filesResponseCall = apiService.getFiles()
        showLoader.postValue(true)
        filesResponseCall.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>?, t: Throwable?) {
                showLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.something_went_wrong))
            }

            override fun onResponse(
                call: Call<OVPNFilesResponse>?,
                response: Response<OVPNFilesResponse>?
            ) {
                // A null body or an empty file list ends as a failed request does.
                val filesResponse = response?.body()
                if (filesResponse != null) {
                    val fileList = filesResponse.files
                    if (fileList != null && fileList.isNotEmpty()) {
                        downloadFiles(fileList, 0, filesResponse, context)
                    }
                }
                // Both checks read the same body, so either the download chain or the failure path
                // starts, never both.
                if (filesResponse?.files.isNullOrEmpty()) onFailure(call, null)
            }

        })
    }

    /**
     * Files are fetched one at a time. Each request starts only after the previous body is
     * written, and index points to the next file. With 3 files, indices 0, 1 and 2 download, and
     * index 3 finishes.
     */
    private fun downloadFiles(
        list: List<OVPNFileResponse>,
        index: Int,
        responseFiles: OVPNFilesResponse,
        context: Context
    ) {
        // The list is never empty here, because getOVPNFiles only starts the chain for a non-empty
        // list.
        if (index == list.size) {
            // all file download is complete
            SharedPrefUtil.putFilesResponse(context, responseFiles)
            showLoader.postValue(false)
            performNavigation.postValue(true)
        } else {
            // need to download rest of the file(s)
            val apiService = ApiClient.apiService
            apiService.downloadFile(list[index].downloadUrl)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // A failed download stops the chain. Nothing here removes files already
                        // written, and navigation does not happen.
                        showLoader.postValue(false)
                        toastMessage.postValue(context.getString(R.string.error_file_downloading))
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        val responseBody = response.body()
                        // A null body (an error status) ends the chain as a failed download does.
                        if (responseBody != null) {
                            FileUtil.writeResponseBodyToDisk(responseBody, list[index], context)
                            // The next index is requested only after this write returns, so
                            // downloads never overlap.
                            downloadFiles(list, index + 1, responseFiles, context)
                        } else onFailure(call, HttpException(response))
                    }

                })
        }
    }

    /**
     * Earlier errors are cleared first, so a corrected pin removes the old message. Both null and
     * "" fail the check.
     */
    private fun isInputOkay(): Boolean {
        hideAllError()
        var inputOk = true
        if (pin.get() == null || pin.get()!!.isEmpty()) {
            pinError.set("Enter a valid pin")
            inputOk = false
        }
        return inputOk
    }

    private fun hideAllError() {
        // Setting null clears the error the binding displays.
        pinError.set(null)
    }

}
