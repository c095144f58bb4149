/*
 * Gives typed access to one private SharedPreferences file named settings, opened through App.app,
 * so it works only after App.onCreate. Reads fall back to the given default, and writes go through
 * apply(), which saves in the background.
 */
package com.valmeto.newapp

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings, kept in SharedPreferences so they outlive a restart.
 */
class Preferences private constructor(private val prefs: SharedPreferences) {
    companion object {
        fun shared() = Preferences(App.app.getSharedPreferences("settings", Context.MODE_PRIVATE))
    }

    fun get(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun get(key: String, default: Boolean) = prefs.getBoolean(key, default)
    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
