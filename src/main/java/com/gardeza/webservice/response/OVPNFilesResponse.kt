/*
 * Gson maps the JSON key data onto files, and absent keys leave files null and success false.
 */
package com.gardeza.webservice.response

import com.google.gson.annotations.SerializedName

data class OVPNFilesResponse(
    @SerializedName("success") var success : Boolean = false,
    @SerializedName("message") var message: String,
    @SerializedName("data") var files: List<OVPNFileResponse>? = null
)
