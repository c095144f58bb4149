// Replacement for the network library's profile: the settings of one server. The short-named members set the
// server host (e), the username (f), the device id (a) and the no-UDP flag (c); p() gives the username.
package com.github.shadowsocks.database

data class Profile(
        var id: Long = 0,
        var name: String? = null,
        var host: String = "",
        var remotePort: Int = 8388,
        var password: String = "",
        var method: String = "aes-256-gcm",
        var ipv6: Boolean = false,
        var noUdp: Boolean = false,
        var username: String = "",
        var deviceId: String = "") {
    fun e(host: String) { this.host = host }
    fun f(username: String) { this.username = username }
    fun a(deviceId: String) { this.deviceId = deviceId }
    fun c(noUdp: Boolean) { this.noUdp = noUdp }
    fun p() = username
}
