/*
 * Stand-in for the OpenVPN engine, which no registry here serves and which needs a device: it checks
 * the profile and the credentials as the engine would before connecting, and keeps the connected
 * state. It opens no tunnel.
 */
package com.gardeza.vpn

import java.io.File

object VpnEngine {

    var connectedProfile: File? = null
        private set

    /**
     * Refuses a missing profile, one without a `remote` line, and an empty user name or password.
     */
    fun connect(profilePath: String, userName: String, password: String): Boolean {
        val profile = File(profilePath)
        if (!profile.isFile || userName.isEmpty() || password.isEmpty() ||
            profile.readLines().none { it.trim().startsWith("remote ") }
        ) {
            return false
        }
        connectedProfile = profile
        return true
    }

    fun disconnect() {
        connectedProfile = null
    }
}
