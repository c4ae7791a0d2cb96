/*
 * One VPN server: its display name, icon, profile file path and credentials.
 */
package com.gardeza.filemanager.model

data class Server(
    val countryName: String,
    val imageURL: String,
    val ovpnFilePath: String,
    val userName: String,
    val password: String
)
