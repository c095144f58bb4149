// Stand-in for the network library's service binding: binds a callback to the in-process VPN service
// stand-in (bg.BaseService.Service) instead of a remote service.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
    /** The index of the service's BaseService.State. */
    val state: Int
}

/** Traffic counts in bytes; f() d() g() e() give the upload rate, download rate, sent and received. */
class TrafficStats(private val txRate: Long, private val rxRate: Long, private val txTotal: Long, private val rxTotal: Long) {
    fun f() = txRate
    fun d() = rxRate
    fun g() = txTotal
    fun e() = rxTotal
}

/**
 * listenForDeath is stored but never acted on, so onBinderDied is never called from here. The
 * library's connection links to the binder's death when it is true.
 */
class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null

    /** How often, in ms, the bound callback hears the traffic; 0 for never. */
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            if (callback != null) BaseService.Service.watchTraffic(value)
        }

    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        BaseService.Service.bind(callback, bandwidthTimeout)
        handler.post { if (this.callback === callback) callback.onServiceConnected(BaseService.Service) }
    }

    fun disconnect(context: Context) {
        callback?.let { BaseService.Service.unbind(it) }
        callback = null
    }
}
