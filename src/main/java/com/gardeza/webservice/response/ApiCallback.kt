/*
 * Gson target for the message and data of pin and login replies.
 */
package com.gardeza.webservice.response

data class ApiCallback(
    var message: String,
    var data: String
)
