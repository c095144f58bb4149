// Stand-in for the network library's Core: picks the profile that the VPN service stand-in runs, and starts
// and stops that service.
package com.github.shadowsocks

import com.github.shadowsocks.bg.BaseService

object Core {
    fun switchProfile(id: Long) { BaseService.Service.profileId = id }
    fun startService() = BaseService.Service.start()
    fun stopService() = BaseService.Service.stop()
}
