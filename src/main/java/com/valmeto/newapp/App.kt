/*
 * Stores the Application in a static field at onCreate. Reading it earlier throws, because the
 * field is lateinit.
 */
package com.valmeto.newapp

import android.app.Application

class App : Application() {
    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
