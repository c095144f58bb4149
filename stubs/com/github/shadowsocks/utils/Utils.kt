// Replacements for the network library's utilities: the setting keys, the one-instance rule for activities,
// and e_2.a(), which has a running service take up the profile just saved.
package com.github.shadowsocks.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.github.shadowsocks.bg.BaseService

object Key {
    const val serviceMode = "serviceMode"
    const val modeVpn = "vpn"
}

object SingleInstanceActivity {
    private val active = HashSet<Class<*>>()

    /** Null, and the activity finishes, while another instance of its class is alive. */
    fun register(activity: AppCompatActivity): Unit? {
        if (!active.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) active.remove(activity.javaClass)
        })
        return Unit
    }
}

object e_2 {
    fun a() = BaseService.Service.reload()
}
