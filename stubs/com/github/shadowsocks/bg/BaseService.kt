// Stand-in for the network library's VPN service (a device-level tunnel engine, not rebuilt here). It runs in
// process, moves through the states and reports them, with its traffic, to the bound callback; it tunnels
// nothing, so its traffic counts stay at what it carried: none.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

object BaseService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }

    object Service : IShadowsocksService {
        private var current = State.Idle
        override val state get() = current.ordinal
        var profileId = 0L
        private var profile: Profile? = null
        /**
         * Holds one callback, so a later bind replaces the earlier one. The library's service
         * keeps a list of callbacks and reports to each.
         */
        private var callback: ShadowsocksConnection.Callback? = null
        private var trafficTimeout = 0L
        private val traffic = TrafficStats(0, 0, 0, 0)
        private val handler = Handler(Looper.getMainLooper())
        private val trafficTick = object : Runnable {
            override fun run() {
                if (current != State.Connected) return
                callback?.trafficUpdated(0, traffic)
                handler.postDelayed(this, trafficTimeout)
            }
        }

        fun bind(callback: ShadowsocksConnection.Callback, bandwidthTimeout: Long) {
            this.callback = callback
            watchTraffic(bandwidthTimeout)
        }

        fun unbind(callback: ShadowsocksConnection.Callback) {
            if (this.callback === callback) this.callback = null
        }

        fun watchTraffic(timeout: Long) {
            trafficTimeout = timeout
            handler.removeCallbacks(trafficTick)
            if (timeout > 0) handler.postDelayed(trafficTick, timeout)
        }

        fun start() {
            profile = ProfileManager.getProfile(profileId)
            if (profile?.host.isNullOrEmpty()) return report(State.Stopped, "profile $profileId has no server")
            report(State.Connecting)
            handler.post {
                report(State.Connected)
                watchTraffic(trafficTimeout)
            }
        }

        fun stop() {
            report(State.Stopping)
            handler.post { report(State.Stopped) }
        }

        /** A running service takes up the profile as it is saved now. */
        fun reload() {
            if (current.canStop) profile = ProfileManager.getProfile(profileId)
        }

        private fun report(state: State, msg: String? = null) {
            current = state
            callback?.stateChanged(state, profile?.name, msg)
        }
    }
}
