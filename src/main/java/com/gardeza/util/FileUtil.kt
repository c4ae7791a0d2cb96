package com.gardeza.util

import android.content.Context
import com.gardeza.webservice.response.OVPNFileResponse
import okhttp3.ResponseBody
import java.io.File

object FileUtil {

    /**
     * Writes a downloaded profile to cacheDir/<profileName>, where HomeViewModel.getServerList
     * looks for it.
     */
    fun writeResponseBodyToDisk(body: ResponseBody, fileResponse: OVPNFileResponse, context: Context) {
        File(context.cacheDir, fileResponse.profileName).writeBytes(body.bytes())
    }

    /**
     * Deletes the profile files of the saved list response.
     */
    fun deleteFiles(context: Context) {
        SharedPrefUtil.getOVPNFilesResponse(context)?.files?.forEach {
            File(context.cacheDir, it.profileName).delete()
        }
    }
}
