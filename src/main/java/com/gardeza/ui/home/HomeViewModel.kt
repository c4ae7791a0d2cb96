/*
 * Holds the home screen's VPN server data and account checks, using SharedPrefUtil for stored
 * state and ApiClient for network calls. checkVersionStatus fetches the list of profile files and
 * wipes the old files and the saved list. downloadFiles then fetches each file in turn and saves
 * the list only when all of them are written. getServerList later reads that saved list to build
 * Server entries. checkPinExpiry and logout send the saved PIN to the server; on an expiry or a
 * successful logout they delete the files and clear shared preferences. Results go out through
 * LiveData posted from network callbacks, for observers such as HomeActivity.
 */
package com.gardeza.ui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.gardeza.core.BaseViewModel
import com.gardeza.filemanager.R
import com.gardeza.filemanager.Utils
import com.gardeza.filemanager.model.Server
import com.gardeza.util.FileUtil
import com.gardeza.util.SharedPrefUtil
import com.gardeza.util.hasInternetConnection
import com.gardeza.webservice.ApiClient
import com.gardeza.webservice.response.ApiCallback
import com.gardeza.webservice.response.OVPNFileResponse
import com.gardeza.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody
import org.spongycastle.util.encoders.Base64
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.File

class HomeViewModel : BaseViewModel() {

    val logoutSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val expiryDate: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val isExpired: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val refreshData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    var selectedServerName: String? = null
    val selectedServer: MutableLiveData<Server> by lazy { MutableLiveData<Server>() }

    fun getSavedServer(context: Context): Server? {
        return SharedPrefUtil.getLastSelectedServer(context)
    }

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    /**
     * Builds one Server per saved profile file that has credentials. Entries with null credentials
     * are skipped, and the list comes back empty when no file list is saved. Each path is made
     * from the cache directory and the profile name.
     */
    fun getServerList(context: Context): ArrayList<Server> {
        val servers = ArrayList<Server>()
        SharedPrefUtil.getOVPNFilesResponse(context)?.files?.forEach {
            val ovpnFilePath = context.cacheDir.toString() + File.separator + it.profileName
            it.credentials?.let { credentials ->
                val decoded = Base64.decode(credentials)
                val ovpnUserCredentials = String(decoded, Charsets.UTF_8)
                // limit = 2 splits only at the first colon, so a password may hold colons: decoded
                // "ann:pa:ss" gives username "ann" and password "pa:ss".
                val (username, password) = ovpnUserCredentials.split(":", limit = 2)
                servers.add(
                    Server(
                        countryName = it.fileName,
                        imageURL = Utils.getImgURL(R.drawable.ic_web),
                        ovpnFilePath = ovpnFilePath,
                        userName = username,
                        password = password
                    )
                )
            }
        }
        return servers
    }

    fun saveConnectedServer(server: Server, context: Context) {
        SharedPrefUtil.putServer(context, server)
    }

    fun getConnectedServer(context: Context): Server? {
        return SharedPrefUtil.getServer(context)
    }

    fun clearSelectedServer(context: Context) {
        SharedPrefUtil.clearSelectedServer(context)
    }

    fun getSavedExpiryDate(context: Context): String? {
        return SharedPrefUtil.getExpiryDate(context)
    }

    fun checkVersionStatus(context: Context) {
        val call: Call<OVPNFilesResponse> = ApiClient.apiService.getFiles()

        // The loader stays on across the whole chain of downloads. A failure callback turns it
        // off, or downloadFiles does once the last file is written.
        showLoader.postValue(true)
        call.enqueue(object : Callback<OVPNFilesResponse> {

            override fun onResponse(
                call: Call<OVPNFilesResponse>,
                response: Response<OVPNFilesResponse>?
            ) {
                val ovpnFilesResponse: OVPNFilesResponse? = response?.body()

                ovpnFilesResponse?.let {
                    // Old profile files are deleted before any new one is downloaded, and the
                    // saved list that names them goes too, so no server points to a deleted file.
                    FileUtil.deleteFiles(context)
                    SharedPrefUtil.clearFilesResponse(context)
                    // refreshData fires here, after the list is cleared, and fires again in
                    // downloadFiles after the new list is saved.
                    refreshData.postValue(true)
                    ovpnFilesResponse.files?.let { fileList ->
                        if(fileList.isNotEmpty())
                            downloadFiles(fileList, 0, ovpnFilesResponse, context)
                    }
                }
                // An error status, an empty body or an empty file list ends as a failed request.
                if (ovpnFilesResponse?.files.isNullOrEmpty()) onFailure(call, Throwable())
            }

            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                showLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.something_went_wrong))
            }

        })
    }

    /**
     * Downloads the files one at a time by recursion. Each success writes the file at index and
     * calls this method again with index + 1; the call whose index equals the list size saves the
     * whole response. With three files, indices 0, 1 and 2 are fetched in order, and the call with
     * 3 stores the list and hides the loader. A failed or bodiless download ends the chain, so the
     * list stays unsaved.
     */
    private fun downloadFiles(
        fileList: List<OVPNFileResponse>,
        index: Int,
        ovpnFilesResponse: OVPNFilesResponse,
        context: Context
    ) {
        if (index != fileList.size) {
            val call: Call<ResponseBody> = ApiClient.apiService.downloadFile(fileList[index].downloadUrl)
            call.enqueue(object : Callback<ResponseBody> {

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A null body, as with an error status, goes to onFailure wrapped in an
                    // HttpException.
                    response.body()?.let {
                        FileUtil.writeResponseBodyToDisk(it, fileList[index], context)
                        downloadFiles(fileList, index+1, ovpnFilesResponse, context)
                    } ?: onFailure(call, HttpException(response))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                }

            })
        } else {
            // Saving only here keeps the stored list from naming files that were not downloaded.
            SharedPrefUtil.putFilesResponse(context, ovpnFilesResponse)
            showLoader.postValue(false)
            refreshData.postValue(true)
        }
    }

    /**
     * Asks the server about the saved PIN and sorts the reply by its prefix. No call is made when
     * checkNetwork is false or no PIN is saved, and a failed call is ignored.
     */
    fun checkPinExpiry(context: Context, server: Server?) {
        if (checkNetwork(context)) {
            SharedPrefUtil.getPin(context)?.let {
                val call = ApiClient.apiService.checkPinExpiry(it)
                call.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(
                        call: Call<ApiCallback?>,
                        response: Response<ApiCallback?>
                    ) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val data = response.body()?.data
                            data?.let {

                                // A reply matching none of these prefixes is taken as the expiry
                                // date itself; a matching one maps to the message shown to the
                                // user.
                                val toast = when {
                                    it.startsWith("Pin expired") -> "Your PIN has expired"
                                    it.startsWith("PIN is blocked") -> "Your PIN is blocked"
                                    it.startsWith("PIN not found") -> "Your PIN not found"
                                    it.startsWith("Reseller blocked") -> "Your Reseller blocked"
                                    it.startsWith("Parent reseller blocked") -> "Your Parent reseller blocked"
                                    it.startsWith("IMI blank") -> "Your device ID Removed"
                                    else -> null
                                }

                                if (toast == null) {
                                    // The date is stored and posted. The passed server, if any, is
                                    // published as the selection only after the PIN checks out.
                                    SharedPrefUtil.putExpiryDate(context, it)
                                    expiryDate.postValue(it)
                                    server?.let {
                                        selectedServer.postValue(server)
                                    }
                                } else {
                                    // The mapped message and then the raw reply are both posted.
                                    // The files and the shared preferences are wiped before
                                    // isExpired is set to true.
                                    toastMessage.postValue(toast)
                                    FileUtil.deleteFiles(context)
                                    SharedPrefUtil.clear(context)
                                    toastMessage.postValue(it)
                                    isExpired.postValue(true)
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiCallback?>, t: Throwable) {}
                })
            }
        }
    }

    /**
     * Logs the saved PIN out on the server; nothing happens offline or when no PIN is saved.
     */
    fun logout(context: Context) {
        if (hasInternetConnection(context)) {
            SharedPrefUtil.getPin(context)?.let {
                showLoader.postValue(true)
                val call = ApiClient.apiService.logoutUser(it)
                call.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(call: Call<ApiCallback?>,
                        response: Response<ApiCallback?>) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            // Only the exact reply text counts as success. Any other reply, an
                            // error status or a failed call just hides the loader and leaves local
                            // data in place, so HomeActivity stays open.
                            response.body()?.data?.let { msg ->
                                if (msg == "Logged out successfully") {
                                    FileUtil.deleteFiles(context)
                                    SharedPrefUtil.clear(context)
                                    toastMessage.postValue(msg)
                                    // HomeActivity observes this value and moves to the login
                                    // screen.
                                    logoutSuccess.postValue(true)
                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call<ApiCallback?>, t: Throwable) {
                        showLoader.postValue(false)
                    }
                })
            }
        }
    }
}
