/*
 * One profile entry of the list response, which Gson maps from snake_case JSON. When the
 * credentials field is absent, credentials stays null.
 */
package com.gardeza.webservice.response

import com.google.gson.annotations.SerializedName

data class OVPNFileResponse(
    @SerializedName("file_name") var fileName: String,
    @SerializedName("profile_name") var profileName: String,
    @SerializedName("download_url") var downloadUrl: String,
    @SerializedName("credentials") var credentials: String? = null
)
