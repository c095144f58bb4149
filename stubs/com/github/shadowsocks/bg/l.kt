// Replacement for the network library's remote config client. It fetches `key=value` lines over HTTP from the
// URL in the system property remote.config.url (by default the stub server on this machine).
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.Properties
import kotlin.concurrent.thread

object l {
    interface a {
        fun a(success: Boolean)
    }

    private val config = Properties()

    /** Fetches the config off the main thread, then tells the listener on the main thread. */
    fun a(listener: a) {
        val url = System.getProperty("remote.config.url", "http://localhost:8765/config")
        thread {
            val success = try {
                val fetched = Properties()
                URL(url).openStream().reader().use { fetched.load(it) }
                config.clear()
                config.putAll(fetched)
                true
            } catch (e: Exception) {
                false
            }
            Handler(Looper.getMainLooper()).post { listener.a(success) }
        }
    }

    fun b(key: String): String = config.getProperty(key, "")
    fun a(key: String) = b(key).trim().toBoolean()
}
