// Replacement for the network library's settings store, kept in memory: serviceMode, and publicStore, whose
// change listeners hear each put.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.utils.Key

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

object DataStore {
    val publicStore = Store()
    val serviceMode get() = publicStore.getString(Key.serviceMode, Key.modeVpn)

    class Store : PreferenceDataStore() {
        private val values = HashMap<String, String?>()
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)

        override fun getString(key: String, defValue: String?) = if (key in values) values[key] else defValue

        override fun putString(key: String, value: String?) {
            // A null value stays stored, so getString returns null, not defValue; the shadowsocks
            // store removes the key instead.
            values[key] = value
            listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
        }
    }
}
