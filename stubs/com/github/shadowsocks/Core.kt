// Stand-in for the network library's Core: picks the profile that the VPN service stand-in runs, and starts
// and stops that service.
package com.github.shadowsocks

import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager

object Core {
    fun switchProfile(id: Long) = ProfileManager.getProfile(id).also { BaseService.Service.profileId = id }
    fun startService() = BaseService.Service.start()
    fun stopService() = BaseService.Service.stop()
}
